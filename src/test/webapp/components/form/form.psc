<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE ps-component PUBLIC "-//Mediasurface//DTD Page Studio Components//EN" "ps-component.dtd">
<ps-component id="form" componentType="configurable" category="Forms">
  <configurable>
    <name>Form</name>
    <location>form.jsp</location>
    <configurator>form-configurator.jsp</configurator>
    <property name="title" type="string" mandatory="true"/>
  </configurable>
</ps-component>
