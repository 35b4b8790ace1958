<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE ps-component PUBLIC "-//Mediasurface//DTD Page Studio Components//EN" "ps-component.dtd">
<ps-component id="banner" componentType="basic" category="Images">
  <basic>
    <name>Banner</name>
    <description>The site banner</description>
    <location>/components/banner/banner.jsp</location>
  </basic>
</ps-component>
