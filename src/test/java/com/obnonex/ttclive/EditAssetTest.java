/*
 * Edits the first asset's name and initial mileage and saves. It then expects the server to hold
 * both values and the status screen to report the save. After back the list must show the new
 * name, and so must a separate new start.
 */
package com.obnonex.ttclive;

import android.widget.TextView;

import com.obnonex.ttclive.Fragments.AssetItemDescription;
import com.obnonex.ttclive.Fragments.HomeFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EditAssetTest extends AppTestCase {

    @Test
    public void editedNameAndMileageAreSavedAndListed() {
        final MainActivity main = signIn("demo", "demo123");
        openAsset(main, 0);
        // The edit button on the status screen opens the edit form, awaited until its name field
        // exists.
        main.findViewById(R.id.asset_edit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.edit_name_field) != null;
            }
        });
        TextView name = (TextView) main.findViewById(R.id.edit_name_field);
        TextView mileage = (TextView) main.findViewById(R.id.edit_init_mileage_field);
        assertEquals("Blue Van", name.getText().toString());
        name.setText("Green Van");
        mileage.setText("500");
        // The floating button saves the form.
        main.findViewById(R.id.home_fab).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getFragmentManager().findFragmentById(R.id.container) instanceof AssetItemDescription
                        && text(main).contains("Asset saved");
            }
        });
        // The server stores both fields as strings.
        assertEquals("Green Van", api.asset("10001").get("name"));
        assertEquals("500", api.asset("10001").get("initMileage"));

        main.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment
                        && text(main).contains("Green Van");
            }
        });
        // The list no longer shows the old name.
        assertFalse(text(main).contains("Blue Van"));

        final Host again = new Host();
        again.launch(LaunchActivity.class);
        // A second Host starting from LaunchActivity also reaches the list with the new name.
        again.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.top() instanceof MainActivity && text(again.top()).contains("Green Van");
            }
        });
    }
}
