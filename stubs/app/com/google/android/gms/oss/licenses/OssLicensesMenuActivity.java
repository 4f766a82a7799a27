// Stand-in for Google Play services' OssLicensesMenuActivity (not served by any registry): lists the
// libraries named in the app's res/xml/licenses.xml.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds one row, "name (license)", for each library tag in the app's licenses XML. Any parse
 * failure leaves the rows read so far.
 */
public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> libraries = new ArrayList<String>();
        int id = getResources().getIdentifier("licenses", "xml", getPackageName());
        try {
            XmlResourceParser parser = getResources().getXml(id);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("library")) {
                    libraries.add(parser.getAttributeValue(null, "name") + " (" + parser.getAttributeValue(null, "license") + ")");
                }
            }
            parser.close();
        } catch (Exception e) {
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, libraries));
        setContentView(list);
    }
}
