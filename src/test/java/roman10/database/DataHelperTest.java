package roman10.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roman10.amc.marketdependent.URLs;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
	private final DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		dh.delete_database();
	}

	@After
	public void tearDown() throws Exception {
		dh.close();
		dh.delete_database();
	}

	@Test
	public void copiesThePrebuiltDatabaseAndUsesIt() throws Exception {
		assertFalse(dh.check_database_exist_by_version(DataHelper.DATABASE_VERSION));
		dh.createDatabaseIfNotExist();
		assertTrue(new File(URLs.DATABASE_PATH + "andcon1").exists());
		assertTrue(dh.check_database_exist_by_version(1));
		dh.openDatabaseForWrite();
		ContentValues cv = new ContentValues();
		cv.put(DataHelper.OriNameStr, "/a.avi");
		cv.put(DataHelper.StatusStr, DataHelper.ST_SUCCESS);
		dh.db.insert(DataHelper.CONVERTED_TABLE_NAME, null, cv);
		android.database.Cursor cur = dh.getSelectAllCursor(DataHelper.CONVERTED_TABLE_NAME);
		assertTrue(cur.moveToFirst());
		assertEquals("/a.avi", cur.getString(DataHelper.OriName));
		assertEquals(DataHelper.ST_SUCCESS, cur.getInt(DataHelper.StatusCol));
		cur.close();
		// selectAll reads the first column of the rows with id 1, by name
		dh.db.execSQL("create table names (id integer, name text)");
		dh.db.execSQL("insert into names values (1, 'b'), (1, 'c'), (2, 'd')");
		List<?> names = dh.selectAll("names");
		assertEquals(2, names.size());
		assertEquals("1", names.get(0));
		dh.close();
		// an existing database is kept
		dh.createDatabaseIfNotExist();
		dh.openDatabaseForRead();
		assertEquals(1, dh.getSelectAllCursor(DataHelper.CONVERTED_TABLE_NAME).getCount());
	}

	@Test
	public void byVersionCopiesOnlyWhatTheAssetsHold() throws Exception {
		assertFalse(dh.check_database_exist_by_version(9));
		try {
			dh.createDatabaseByVersion(9);
			throw new AssertionError("no asset andcon9");
		} catch (Error e) {
			assertEquals("Error copying database", e.getMessage());
		}
		dh.createDatabaseByVersion(1);
		dh.openDatabaseByVersionForRead(1);
		assertEquals(0, dh.getSelectAllCursor(DataHelper.FFMPEG_TABLE_NAME).getCount());
		dh.delete_database_by_version(1);
		assertFalse(dh.check_database_exist_by_version(1));
	}
}
