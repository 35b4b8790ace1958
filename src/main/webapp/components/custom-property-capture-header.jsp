<%-- Opens the form of a component configurator; custom-property-capture-footer.jsp closes it. --%>
<form method="post" action="${pageContext.request.contextPath}/pageStudio/componentFactory">
  <input type="hidden" name="action" value="getComponent"/>
  <input type="hidden" name="cid" value="${requestScope.compHandlerId}"/>
  <input type="hidden" name="cInstId" value="${requestScope.instId}"/>
  <input type="hidden" name="configuration" value="storeProperties"/>
