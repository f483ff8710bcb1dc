/*
 * Maps Info entities to the INFO table, following the greenDAO AbstractDao pattern. The column
 * order is fixed in four places that must stay in step: the Properties indexes, the CREATE TABLE
 * statement, the 1-based bind positions, and the cursor offsets. For example, fileName is property
 * 1, bind 2 and offset + 1. Inserts bind the entity's fields, reads build or refill an Info from a
 * cursor row, and the generated row id is written back after an insert.
 */
package cn.com.alnevex.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import cn.com.alnevex.kaicheng.entity.Info;

/**
 * DAO for table "INFO" (greenDAO's generated shape).
 */
public class InfoDao extends AbstractDao<Info, Long> {

    /**
     * Used by greenDAO when building queries. It must match the quoted table name in createTable()
     * and dropTable().
     */
    public static final String TABLENAME = "INFO";

    /**
     * Properties of entity Info.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's place in the row, counting from 0, and matches the
         * cursor offsets in readEntity(). Id is the primary key and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property FilePath = new Property(2, String.class, "filePath", false, "FILE_PATH");
        public final static Property ThumbnailPath = new Property(3, String.class, "thumbnailPath", false, "THUMBNAIL_PATH");
        public final static Property CreateTime = new Property(4, String.class, "createTime", false, "CREATE_TIME");
        public final static Property FileSize = new Property(5, String.class, "fileSize", false, "FILE_SIZE");
        /**
         * FileType is a primitive int, so the column is NOT NULL and the entity can never hold
         * null for it.
         */
        public final static Property FileType = new Property(6, int.class, "fileType", false, "FILE_TYPE");
    }

    /**
     * Without a session, the DAO is not tied to any DaoSession; DaoSession itself uses the
     * two-argument form below.
     */
    public InfoDao(DaoConfig config) {
        super(config);
    }

    public InfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the create is skipped when INFO already exists instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id makes SQLite assign a new, never-reused id when an insert leaves
        // the id unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FILE_NAME\" TEXT," + // 1: fileName
                "\"FILE_PATH\" TEXT," + // 2: filePath
                "\"THUMBNAIL_PATH\" TEXT," + // 3: thumbnailPath
                "\"CREATE_TIME\" TEXT," + // 4: createTime
                "\"FILE_SIZE\" TEXT," + // 5: fileSize
                "\"FILE_TYPE\" INTEGER NOT NULL );"); // 6: fileType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an error from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Info entity) {
        // Clearing first matters because statements are reused: a null field then stays unbound
        // and is stored as NULL, rather than keeping the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id is left unbound so that SQLite picks the next id. For example, an Info with id
        // null and fileName "a.jpg" binds only positions 2 and 7.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(3, filePath);
        }
        String thumbnailPath = entity.getThumbnailPath();
        if (thumbnailPath != null) {
            stmt.bindString(4, thumbnailPath);
        }
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(5, createTime);
        }
        String fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindString(6, fileSize);
        }
        // fileType is a primitive, so it is always bound and never null.
        stmt.bindLong(7, entity.getFileType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Info entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(3, filePath);
        }
        String thumbnailPath = entity.getThumbnailPath();
        if (thumbnailPath != null) {
            stmt.bindString(4, thumbnailPath);
        }
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(5, createTime);
        }
        String fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindString(6, fileSize);
        }
        stmt.bindLong(7, entity.getFileType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the same code reads rows
        // from cursors that also hold other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Info readEntity(Cursor cursor, int offset) {
        // Argument order follows the column order; the nullable columns come back as null when the
        // cursor holds SQL NULL.
        Info entity = new Info( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // filePath
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnailPath
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createTime
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileSize
                cursor.getInt(offset + 6) // fileType
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Info entity, int offset) {
        // Refills an existing object in place, for example one already held in the identity cache,
        // instead of creating a new Info.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFilePath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnailPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileSize(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileType(cursor.getInt(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(Info entity, long rowId) {
        // Writes the id SQLite generated back into the entity. An entity inserted with id null,
        // stored as row 5, comes back holding id 5.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Info entity) {
        // A null entity gives a null key instead of a dereference.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Info entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert after an insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update() rewrite rows of this table.
        return true;
    }

}
