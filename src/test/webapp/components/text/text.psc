<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE ps-component PUBLIC "-//Mediasurface//DTD Page Studio Components//EN" "ps-component.dtd">
<ps-component id="text" componentType="configurable" inclusionType="include" category="Text" autoConfigure="true">
  <configurable>
    <name>Text</name>
    <description>A heading and a paragraph</description>
    <location>text.jsp</location>
    <icon>text.png</icon>
    <thumbnail>/images/text-thumb.png</thumbnail>
    <configurator>text-configurator.jsp</configurator>
    <property name="heading" type="string" size="10" mandatory="true"/>
    <property name="count" type="numeric" size="100" defaultValue="3"/>
    <property name="style" type="singlevaluelist" range="plain|boxed"/>
    <property name="tags" type="list" range="news|sport|arts"/>
    <property name="image" type="itemKey" accept="image/jpeg"/>
    <property name="related" type="itemKeyList"/>
  </configurable>
</ps-component>
