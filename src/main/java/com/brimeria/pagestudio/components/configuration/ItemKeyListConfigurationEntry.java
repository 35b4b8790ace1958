/*
 * Holds an ordered array of item keys, parsed as one decimal integer per list element from either
 * repeated request parameters or a pipe-delimited string. Each key is written back as its string
 * form, joined with "|". Metadata looks each key up on its own through the request's media surface
 * and builds JSON arrays with one element per list entry.
 */
package com.brimeria.pagestudio.components.configuration;

import com.brimeria.client.IItem;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.servlets.PageStudioRequest;
import com.brimeria.pagestudio.utils.StringUtils;

public class ItemKeyListConfigurationEntry
        extends AbstractListConfigurationEntry < ItemKey >
    {
    public static final String TYPE_NAME = "itemKeyList";

    private static final String ITEM_JSON = "{ \"names\": [%1s], "
            + "\"keys\": [%2s], \"originalKeys\": [%2s] }";

    public ItemKeyListConfigurationEntry (
            String instId,
            String propertyName,
            String [] values) {
        super (instId, propertyName, values);
        }

    public ItemKeyListConfigurationEntry (
            String instId,
            String propertyName,
            String value) {
        super (instId, propertyName, value);
        }

    public ItemKeyListConfigurationEntry (String id, String value) {
        super (id, value);
        }

    public ItemKeyListConfigurationEntry (
            String instId,
            IComponentProperty property,
            PageStudioRequest request)
        throws InvalidPropertyException {
        super (instId, property, request);
        }

    @Override
    public ItemKey [] getItemKeyListValue() {
        return value;
        }

    @Override
    protected String getListItemStringValue (ItemKey listItem) {
        return listItem.getKey();
        }

    /**
     * Splits stored text such as "12|34" into two elements and parses each one, giving keys for 12
     * and 34.
     */
    @Override
    protected ItemKey [] parseStringValue (String stringValue) {
        String [] stringValues =
            ConfigurationEntryFactory.splitListValues (stringValue);
        return parseList (stringValues);
        }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
        }

    /**
     * The result keeps the input's length and order; a non-numeric element throws
     * NumberFormatException, and no partial array is returned.
     */
    @Override
    protected ItemKey [] parseList (String [] stringValues) {
        ItemKey [] value = new ItemKey [stringValues.length];
        for (int i = 0; i < value.length; i++) {
            value[i] = new ItemKey (Integer.parseInt (stringValues[i]));
            }

        return value;
        }

    /**
     * Each element starts with empty quoted placeholders, so a failed lookup for one item still
     * produces an element and the arrays stay aligned by index.
     */
    @Override
    protected String createMetadata (PageStudioRequest request) {
        String fullNames[] = new String [value.length];
        String itemKeys[] = new String [value.length];
        String originalItemKeys[] = new String [value.length];

        for (int i = 0; i < value.length; i++) {
            // Elements are quoted here because the format only wraps the joined text in brackets.
            itemKeys[i] = "\"" + value[i].getKey() + "\"";
            originalItemKeys[i] = "\"\"";
            fullNames[i] = "\"\"";

            try {
                IItem item =
                    request.getMediasurface()
                        .getFromOriginal (request.getSecurityContextHandle(),
                            value[i]);
                originalItemKeys[i] =
                    "\"" + item.getOriginal().getKey().getKey() + "\"";
                fullNames[i] = "\"" +
                        StringUtils.encodeURIComponent (item.getFullName())
                        + "\"";
                }
            catch (Exception e) {
                // unable to access item
                }
            }
        // Joining with commas turns two names A and B into "A","B" with their quotes, which the
        // format places between brackets; an empty list yields empty arrays.
        return String.format (ITEM_JSON,
            StringUtils.join (fullNames, ","),
            StringUtils.join (itemKeys, ","),
            StringUtils.join (originalItemKeys, ","));
        }
    }
