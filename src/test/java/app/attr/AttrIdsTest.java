/*
 * Checks by reflection that AttrIds declares exactly 225 fields, each a static int array whose
 * values rise strictly, so each array is sorted and holds no duplicates.
 */
package app.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class AttrIdsTest {
    @Test
    public void all225ArraysRiseStrictly() throws Exception {
        Field[] fields = AttrIds.class.getDeclaredFields();
        assertEquals(225, fields.length);
        for (Field field : fields) {
            int[] ids = (int[]) field.get(null);
            for (int i = 1; i < ids.length; i++) {
                assertTrue(field.getName() + " at " + i, ids[i] > ids[i - 1]);
            }
        }
    }
}
