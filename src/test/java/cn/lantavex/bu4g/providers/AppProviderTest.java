package cn.lantavex.bu4g.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri table(String name) {
        return Uri.parse("content://cn.lantavex.nc5g.db/" + name);
    }

    private static ContentValues row(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        return values;
    }

    private List<String> names(String table) {
        List<String> names = new ArrayList<>();
        // Sorting by _id keeps the returned list in a stable order for the equality checks.
        try (Cursor cursor = resolver.query(table(table), new String[]{"_id", "name"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getLong(0) + " " + cursor.getString(1));
            }
        }
        return names;
    }

    @Test
    public void bulkInsertReplacesRowsById() {
        assertEquals(2, resolver.bulkInsert(table("town"), new ContentValues[]{row(450102101, "五塘镇"), row(450102102, "昆仑镇")}));
        // Reinserting id 450102102 returns 1 and overwrites its name, so the table still holds two
        // rows.
        assertEquals(1, resolver.bulkInsert(table("town"), new ContentValues[]{row(450102102, "昆仑新镇")}));
        assertEquals(List.of("450102101 五塘镇", "450102102 昆仑新镇"), names("town"));

        assertEquals(1, resolver.update(table("town"), row(450102101, "五塘"), "_id=?", new String[]{"450102101"}));
        assertEquals(1, resolver.delete(table("town"), "_id=?", new String[]{"450102102"}));
        assertEquals(List.of("450102101 五塘"), names("town"));
    }

    @Test
    public void unknownUris() {
        // The operations answer an unknown path in different ways: delete throws, query and insert
        // return null, and update returns 0.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(table("country"), null, null));
        // A table path with a row id appended is not matched either.
        assertNull(resolver.query(table("province/45"), null, null, null, null));
        assertNull(resolver.insert(table("country"), row(1, "x")));
        assertEquals(0, resolver.update(table("country"), row(1, "x"), null, null));
    }

    @Test
    public void upgradeFromVersionOneKeepsRowsAndAddsSuffixedTables() {
        // The old file is written at the path the provider opens and stamped as version 1. Holding
        // only a province table, it forces an upgrade when the provider is first used.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("bu5g.sqlite").getPath();
        new java.io.File(path).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE `province` (`_id` INTEGER, `name` TEXT, PRIMARY KEY(`_id`));");
        old.execSQL("INSERT INTO `province` VALUES (45, '广西壮族自治区');");
        old.setVersion(1);
        old.close();

        assertEquals(List.of("45 广西壮族自治区"), names("province"));
        // city2 did not exist in version 1, so this insert only works once the upgrade has created
        // it.
        resolver.bulkInsert(table("city2"), new ContentValues[]{row(4602, "三亚市")});
        assertEquals(List.of("4602 三亚市"), names("city2"));
    }
}
