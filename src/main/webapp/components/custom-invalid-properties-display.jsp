<%-- Lists the component properties whose values were refused. --%>
<%@ page import="java.util.List,com.brimeria.pagestudio.components.IComponentProperty" %>
<p>These properties have invalid values:</p>
<ul>
<% for (IComponentProperty property : (List<IComponentProperty>) request.getAttribute("invalidProperties")) { %>
  <li><%= property.getName() %></li>
<% } %>
</ul>
