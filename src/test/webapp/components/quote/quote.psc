<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE ps-component PUBLIC "-//Mediasurface//DTD Page Studio Components//EN" "ps-component.dtd">
<ps-component id="quote" componentType="configurable" category="Text" autoConfigure="true" markup="true">
  <configurable>
    <name>Quote</name>
    <location>quote.jsp</location>
    <configurator>/components/quote/quote-configurator.jsp</configurator>
    <property name="quote" type="string" mandatory="true"/>
    <property name="tags" type="list" range="news|sport|arts"/>
  </configurable>
</ps-component>
