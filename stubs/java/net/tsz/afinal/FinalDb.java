/*
 * create keeps one instance per name in DBS and opens a new one when the cached database has been
 * closed. Every call that reads or writes goes through table, which creates the class's table the
 * first time that instance sees the class. fields picks the columns and skips static, transient
 * and final fields and types with no SQL mapping. values and read convert between fields and
 * columns, storing booleans as 0 or 1. Rows come back as new instances made through the
 * no-argument constructor, so an entity class needs one, and a field with no matching column keeps
 * what the constructor gave it. Only a field named exactly id is the key, and update(entity) and
 * delete throw without it.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the afinal library's FinalDb (the library can't be had): a small ORM on Android's
 * SQLiteDatabase with the members the app calls. One database per name; one table per entity class,
 * named after the class, with a column per field of a plain type (numbers, boolean, char, String)
 * and an integer "id" key that save() sets on the entity. Where clauses and orderBy are used as
 * given; written values go in as parameters.
 */
public final class FinalDb {
	private static final String TAG = "FinalDb";
	private static final Map<String, FinalDb> DBS = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized FinalDb create(Context context, String dbName) {
		FinalDb finalDb = DBS.get(dbName);
		if (finalDb == null || !finalDb.db.isOpen()) {
			finalDb = new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			DBS.put(dbName, finalDb);
		}
		return finalDb;
	}

	public void save(Object entity) {
		long id = db.insertOrThrow(table(entity.getClass()), null, values(entity));
		Field idField = idField(entity.getClass());
		if (idField != null) {
			set(entity, idField, Long.valueOf(id));
		}
	}

	/** Writes every column but the key, from the entity, into the entity's row (by its id). */
	public void update(Object entity) {
		Field idField = idField(entity.getClass());
		if (idField == null) {
			throw new IllegalArgumentException(entity.getClass().getName() + " has no id field");
		}
		db.update(table(entity.getClass()), values(entity), "id = ?", new String[] { String.valueOf(get(entity, idField)) });
	}

	/** Writes every column but the key, from the entity, into the rows that match where. */
	public void update(Object entity, String where) {
		db.update(table(entity.getClass()), values(entity), where, null);
	}

	/** Deletes the entity's row by its id. */
	public void delete(Object entity) {
		Field idField = idField(entity.getClass());
		if (idField == null) {
			throw new IllegalArgumentException(entity.getClass().getName() + " has no id field");
		}
		db.delete(table(entity.getClass()), "id = ?", new String[] { String.valueOf(get(entity, idField)) });
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return findAllByWhere(clazz, where, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(table(clazz), null, where, null, null, null, orderBy);
		try {
			List<Field> fields = fields(clazz);
			while (cursor.moveToNext()) {
				T entity = newInstance(clazz);
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0) {
						set(entity, field, read(cursor, index, field.getType()));
					}
				}
				list.add(entity);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** The entity's table, created on first use. */
	private synchronized String table(Class<?> clazz) {
		String name = clazz.getName().replace('.', '_').replace('$', '_');
		if (tables.add(clazz)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
					.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : fields(clazz)) {
				if (!"id".equals(field.getName())) {
					sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
				}
			}
			db.execSQL(sql.append(')').toString());
			Log.d(TAG, "table " + name + " in " + db.getPath());
		}
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod)
					&& sqlType(field.getType()) != null) {
				field.setAccessible(true);
				list.add(field);
			}
		}
		return list;
	}

	private static Field idField(Class<?> clazz) {
		for (Field field : fields(clazz)) {
			if ("id".equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		if (type == String.class || type == char.class || type == Character.class) {
			return "TEXT";
		}
		return null;
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		for (Field field : fields(entity.getClass())) {
			String name = field.getName();
			Object value = get(entity, field);
			if ("id".equals(name)) {
				continue;
			} else if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				values.put(name, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Double || value instanceof Float) {
				values.put(name, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).longValue());
			} else {
				values.put(name, value.toString());
			}
		}
		return values;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (cursor.isNull(index)) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == short.class || type == Short.class) {
			return cursor.getShort(index);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) cursor.getInt(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		} else if (type == char.class || type == Character.class) {
			String s = cursor.getString(index);
			return s.isEmpty() ? null : s.charAt(0);
		}
		return cursor.getString(index);
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("can't create " + clazz.getName(), e);
		}
	}

	private static Object get(Object entity, Field field) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets a field; a null leaves a primitive field at its value. Numbers are fitted to its type. */
	private static void set(Object entity, Field field, Object value) {
		if (value == null && field.getType().isPrimitive()) {
			return;
		}
		Class<?> type = field.getType();
		if (value instanceof Long && (type == int.class || type == Integer.class)) {
			value = Integer.valueOf(((Long) value).intValue());
		}
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
