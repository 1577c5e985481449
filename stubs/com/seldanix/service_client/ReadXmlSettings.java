// Stand-in for the settings reader of the SeldaNix TV bridge service client (not served by any
// registry): the content id comes from the XML file seldanix_settings.xml in the app's files dir,
// either as an element <contentId>..</contentId> or as an attribute contentId="..".
package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ReadXmlSettings {

    private static final String TAG = "ReadXmlSettings";

    public static final String SETTINGS_FILE_NAME = "seldanix_settings.xml";

    private static final String CONTENT_ID = "contentId";

    /**
     * @return the content id, or "" when the file or the value is absent or unreadable.
     */
    public static String getContentId(Context context) {
        File settings_file = new File(context.getFilesDir(), SETTINGS_FILE_NAME);
        if (!settings_file.isFile()) {
            return "";
        }
        String content_id = "";
        InputStream in = null;
        try {
            in = new FileInputStream(settings_file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String attribute = parser.getAttributeValue(null, CONTENT_ID);
                if (attribute != null) {
                    content_id = attribute.trim();
                    break;
                }
                if (CONTENT_ID.equals(parser.getName())) {
                    content_id = parser.nextText().trim();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getContentId(): cannot read " + settings_file + ": " + e);
            content_id = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        return content_id;
    }
}
