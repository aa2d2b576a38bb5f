package net.tsz.afinal;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FinalDb stand-in with the where clauses TaskManagerDB passes (upload bookkeeping in "dbupv3").
 */
@RunWith(RobolectricTestRunner.class)
public class FinalDbTest {

	/** The columns of the app's upload rows that TaskManagerDB queries and writes. */
	public static class Row {
		private int id;
		private String filePath;
		private String userId;
		private int state;
		private long indexFile;
		private double schedule;
		private boolean flag;

		Row() {
		}

		Row(String filePath, String userId, int state) {
			this.filePath = filePath;
			this.userId = userId;
			this.state = state;
		}
	}

	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Test
	public void savesFindsUpdatesAndDeletesWithTheCallersClauses() {
		Context context = RuntimeEnvironment.getApplication();
		FinalDb db = FinalDb.create(context, "dbupv3");
		Row a = new Row("/sd/O'Brien.wav", "u1", 1);
		Row b = new Row("/sd/b.wav", "u1", 3);
		Row c = new Row("/sd/c.wav", "u2", 5);
		db.save(a);
		db.save(b);
		db.save(c);
		assertTrue(a.id > 0 && b.id > a.id && c.id > b.id);

		List<Row> rows = db.findAllByWhere(Row.class, "state < 4 and userId =" + quote("u1"), "state DESC");
		assertEquals(2, rows.size());
		assertEquals("/sd/b.wav", rows.get(0).filePath);
		assertEquals(a.id, rows.get(1).id);
		assertEquals(1, db.findAllByWhere(Row.class, "state>=5 and userId =" + quote("u2"), "state DESC").size());

		Row found = db.findAllByWhere(Row.class, "filePath=" + quote(a.filePath)).get(0);
		found.state = 2;
		found.indexFile = 512L;
		found.schedule = 0.25d;
		found.flag = true;
		db.update(found, "filePath=" + quote(a.filePath));
		Row updated = db.findAllByWhere(Row.class, "state < 3 and filePath =" + quote(a.filePath), "state DESC").get(0);
		assertEquals(a.id, updated.id);
		assertEquals(512L, updated.indexFile);
		assertEquals(0.25d, updated.schedule, 0d);
		assertTrue(updated.flag);
		assertEquals(3, db.findAllByWhere(Row.class, "filePath=" + quote(b.filePath)).get(0).state);

		db.delete(rows.get(0));
		assertEquals(2, FinalDb.create(context, "dbupv3").findAll(Row.class).size());
		assertTrue(db.findAllByWhere(Row.class, "filePath=" + quote(b.filePath)).isEmpty());
		assertTrue(FinalDb.create(context, "dbv9").findAll(Row.class).isEmpty());
	}
}
