<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE ps-component PUBLIC "-//Mediasurface//DTD Page Studio Components//EN" "ps-component.dtd">
<ps-component id="broken" componentType="basic">
  <basic>
    <name>Broken</name>
  </basic
</ps-component>
