package com.LorneNex.wishtalk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    /** Every layout of this app (not the AndroidX ones merged into R) inflates. */
    @Test
    public void everyAppLayoutInflates() throws Exception {
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            if (!new File("src/main/res/layout/" + name + ".xml").exists()) continue;
            // call.xml holds com.LorneNex.wishtalk.SlideButton, still excluded from the build in
            // pom.xml: it is inflated here as soon as that class compiles.
            if (name.equals("call") && !classExists("com.LorneNex.wishtalk.SlideButton")) continue;
            assertNotNull(name, inflate(f.getInt(null)));
            count++;
        }
        assertTrue("layouts inflated: " + count, count >= 49);
    }

    @Test
    public void loginFormAndListResolve() {
        View v = inflate(R.layout.settings_list);
        assertTrue(v.findViewById(R.id.login_username) instanceof EditText);
        assertTrue(v.findViewById(R.id.login_password) instanceof EditText);
        assertTrue(v.findViewById(R.id.login_country_code) instanceof Spinner);
        assertTrue(v.findViewById(R.id.settings_list_container) instanceof TableRow);
        assertTrue(v.findViewById(android.R.id.list) instanceof ListView);
        assertTrue(v.findViewById(R.id.login_layout).getVisibility() == View.GONE);

        // ContactDetails finds its numbered rows by built names ("layout_3", "type_3")
        v = inflate(R.layout.contact_details);
        int row = context.getResources().getIdentifier("layout_3", "id", context.getPackageName());
        assertTrue(v.findViewById(row) instanceof LinearLayout);
        assertTrue(v.findViewById(row).findViewById(R.id.data_call_3) instanceof TextView);
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
