/*
 * Checks that every replaceable item type and ItemIOTime parcel without loss. Reflection drives
 * it, so a newly added public field is covered without changing the test. fill gives each field a
 * distinct non-default value, and the item is written to a Parcel and read back through its
 * CREATOR. assertSameFields then compares field by field, recursing into lists of ItemIOTime.
 */
package com.lorvinia.pulse.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinia.pulse.eva.EvaModel.ItemIOTime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvaModelItemsTest {

    @Test
    public void everyItemComesBackFromAParcelThroughItsCreator() throws Exception {
        Class<?>[] items = {EvaModel.TextReplaceItem.class, EvaModel.MaskReplaceItem.class, EvaModel.AudioReplaceItem.class,
                EvaModel.VideoReplaceItem.class, EvaModel.DynReplaceItem.class, ItemIOTime.class};
        for (Class<?> type : items) {
            // Each listed type needs a public no-argument constructor and a public static CREATOR,
            // or the reflection here throws.
            Parcelable item = (Parcelable) fill(type.getConstructor().newInstance());
            Parcel parcel = Parcel.obtain();
            item.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Object back = ((Parcelable.Creator<?>) type.getField("CREATOR").get(null)).createFromParcel(parcel);
            // The read position must equal the written size, because a creator that skips a value
            // or reads too far would leave the two apart even if the fields happened to match.
            assertEquals(type.getSimpleName() + " reads what it writes", parcel.dataSize(), parcel.dataPosition());
            parcel.recycle();
            assertSameFields(type.getSimpleName(), item, back);
        }
    }

    @Test
    public void ioTimeContainsBothEnds() {
        ItemIOTime time = new ItemIOTime(100, 200);
        // Both 100 and 200 count as inside; 99 and 201 check that the range is not widened.
        assertFalse(time.isContains(99));
        assertTrue(time.isContains(100));
        assertTrue(time.isContains(200));
        assertFalse(time.isContains(201));
    }

    /** Gives every public field a value of its own, none of them a default, so a swapped read shows. */
    private static Object fill(Object item) throws Exception {
        // n starts at 1 and is bumped before use, so the first field gets 2: a long would become
        // 2000, an int 20 and a float 0.5, and no two fields share a value.
        int n = 1;
        for (Field f : dataFields(item)) {
            n++;
            Class<?> t = f.getType();
            if (t == String.class) f.set(item, f.getName() + n);
            else if (t == long.class) f.setLong(item, 1000L * n);
            else if (t == int.class) f.setInt(item, 10 * n);
            else if (t == float.class) f.setFloat(item, n / 4f);
            else if (t == boolean.class) f.setBoolean(item, true);
            else if (t == RectF.class) f.set(item, new RectF(n, n + 1, n + 2, n + 3));
            else if (t == EvaModel.AssetType.class) f.set(item, EvaModel.AssetType.kTEXT);
            else if (t == Bitmap.class) {
                // The single blue pixel at (1, 1) makes a blank bitmap of the same size fail
                // sameAs.
                Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
                bmp.setPixel(1, 1, Color.BLUE);
                f.set(item, bmp);
            } else if (t == ArrayList.class) {
                // Lists are filled with two ItemIOTime ranges; n = 3 gives 3..6 and 9..12. Any
                // type not handled above throws, naming the field that got no value.
                ArrayList<ItemIOTime> times = new ArrayList<>();
                times.add(new ItemIOTime(n, 2L * n));
                times.add(new ItemIOTime(3L * n, 4L * n));
                f.set(item, times);
            } else throw new AssertionError("no value for " + f);
        }
        return item;
    }

    /** The item's own public fields (Robolectric adds a transient one to instrumented classes). */
    private static List<Field> dataFields(Object item) {
        List<Field> fields = new ArrayList<>();
        // getFields returns public fields, inherited ones included; static fields such as CREATOR
        // and transient ones are skipped.
        for (Field f : item.getClass().getFields())
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
                fields.add(f);
        return fields;
    }

    private static void assertSameFields(String where, Object expected, Object actual) throws Exception {
        for (Field f : dataFields(expected)) {
            String name = where + "." + f.getName();
            Object e = f.get(expected), a = f.get(actual);
            if (e instanceof Bitmap) {
                // A bitmap read from a parcel is a new object, so it is compared by pixels with
                // sameAs.
                assertTrue(name, ((Bitmap) e).sameAs((Bitmap) a));
            } else if (e instanceof List) {
                List<?> el = (List<?>) e, al = (List<?>) a;
                assertEquals(name, el.size(), al.size());
                for (int i = 0; i < el.size(); i++)
                    assertSameFields(name + "[" + i + "]", el.get(i), al.get(i));
            } else {
                // Other values go through equals, which compares coordinates for RectF and
                // characters for String.
                assertEquals(name, e, a);
            }
        }
    }
}
