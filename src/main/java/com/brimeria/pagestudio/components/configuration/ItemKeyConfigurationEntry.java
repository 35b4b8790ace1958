/*
 * Holds a single item key parsed from its decimal integer text, and writes it back through the
 * key's string form. Its metadata looks the item up through the request's media surface and
 * security context, then reports the item's full name and its original's key alongside the key.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.client.IItem;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;
import com.brimeria.pagestudio.utils.StringUtils;

public class ItemKeyConfigurationEntry
        extends AbstractConfigurationEntry < ItemKey >
    {
    public static final String TYPE_NAME = "itemKey";

    /**
     * The name, key and original key, each by its argument position and with no padding.
     */
    private static final String ITEM_JSON = "{ \"name\": \"%1$s\", "
            + "\"key\":\"%2$s\", \"originalKey\":\"%3$s\" }";

    public ItemKeyConfigurationEntry (
            String instId,
            String propertyName,
            String value) {
        super (instId, propertyName, value);
        }

    public ItemKeyConfigurationEntry (String id, String value) {
        super (id, value);
        }

    public ItemKeyConfigurationEntry (
            String instId,
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        super (instId, property, request);
        }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
        }

    @Override
    public ItemKey getItemKeyValue() {
        return value;
        }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text, and that exception
     * escapes from whichever constructor called this.
     */
    @Override
    protected ItemKey parseStringValue (String xmlValue) {
        return new ItemKey (Integer.parseInt (xmlValue));
        }

    @Override
    public String getStringValue() {
        return value.getKey();
        }

    /**
     * Any exception during the lookup, such as an item that cannot be accessed, leaves name and
     * original key as empty strings, so the JSON always has all three fields and the key is always
     * filled.
     */
    @Override
    protected String createMetadata (PageStudioRequest request) {
        String fullName = "";
        String originalKey = "";
        try {
            IItem item =
                request.getMediasurface()
                    .getFromOriginal (request.getSecurityContextHandle(),
                        value);
            originalKey = item.getOriginal().getKey().getKey();
            // The full name is encoded before formatting because it is inserted between JSON
            // quotes.
            fullName = StringUtils.encodeURIComponent (item.getFullName());
            }
        catch (Exception e) {
            // unable to access item
            }

        return String.format (ITEM_JSON, fullName, value.getKey(), originalKey);
        }

    }
