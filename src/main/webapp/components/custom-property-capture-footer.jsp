<%-- Closes the form opened by custom-property-capture-header.jsp. --%>
  <input type="submit" value="Save"/>
</form>
