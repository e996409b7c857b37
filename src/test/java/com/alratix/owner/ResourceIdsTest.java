/*
 * Walks every nested class of the app's R by reflection. It checks that each int field's id maps
 * back, through the Robolectric resources, to the same entry name and to a type named like the
 * nested class.
 */
package com.alratix.owner;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyIdOfTheGivenRResolvesToItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only plain int ids are checked; int[] fields, such as styleable arrays, are
                // skipped.
                if (field.getType() != int.class) continue;
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                checked++;
            }
        }
        // The count pins the number of ids, so adding or removing a resource makes this fail until
        // the number is updated.
        assertEquals(65, checked);
    }
}
