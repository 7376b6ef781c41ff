/*
 * Checks under Robolectric that every layout file in the main resource directory inflates inside a
 * themed AppCompat activity, and that each int id declared by the SDK's nested R classes equals
 * the field of the same name in the app's own R classes. The first test lists the layout files on
 * disk and turns each into its R.layout field by reflection. The second test walks the SDK's
 * nested R classes and finds each counterpart by its simple name.
 */
package com.zenrozo.ntaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every layout in src/main/res inflates, and the compiled resources carry com.synotor.sdk.R's ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompat reads it there; layouts
            // using AppCompat attributes would fail to inflate without it.
            setTheme(R.style.AppTheme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The path is relative to the working directory, so the test must run from the module
        // root. If the directory is missing, list() returns null and the loop throws.
        for (String file : new File("src/main/res/layout").list()) {
            // For example, "main.xml" becomes "main" and is read from R.layout.main. A file with
            // no matching field throws NoSuchFieldException.
            String name = file.replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            assertNotNull(name, host.getLayoutInflater().inflate(id, new FrameLayout(host), false));
        }
    }

    @Test
    public void sdkIdsMatchTheCompiledResources() throws Exception {
        for (Class<?> type : com.synotor.sdk.R.class.getClasses()) {
            if (type.getSimpleName().equals("styleable")) continue; // indexes, not ids
            // Class.forName throws if the app's R has no nested class of the same simple name.
            Class<?> app = Class.forName("com.zenrozo.ntaxi.R$" + type.getSimpleName());
            for (Field f : type.getFields()) {
                // Only plain int ids are compared; int[] fields are skipped.
                if (f.getType() == int.class) {
                    assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), app.getField(f.getName()).getInt(null));
                }
            }
        }
    }
}
