/*
 * Stores named byte blobs in one SQLite table keyed by a unique filename. saveFile upserts through
 * the writable database, while getAllFiles and getFileData read through the readable one.
 */
package com.welvinor.mediapelayanan

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, "offline.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS files (id INTEGER PRIMARY KEY, filename TEXT UNIQUE, data BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every stored row before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS files")
        onCreate(db)
    }

    fun saveFile(fileName: String, data: ByteArray) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("filename", fileName)
            put("data", data)
        }
        // Checks for an existing row so that saving the same name again updates it instead of
        // violating the UNIQUE filename column.
        val cursor = db.rawQuery("SELECT id FROM files WHERE filename = ?", arrayOf(fileName))
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(0)
            db.update("files", values, "id = ?", arrayOf(id.toString()))
        } else {
            db.insert("files", null, values)
        }
        cursor.close()
    }

    /**
     * The cursor is returned open, and the caller must close it.
     */
    fun getAllFiles(): Cursor = readableDatabase.rawQuery("SELECT * FROM files", null)

    fun getFileData(fileName: String): ByteArray? {
        val cursor = readableDatabase.rawQuery("SELECT data FROM files WHERE filename = ?", arrayOf(fileName))
        // No match yields null, and the cursor is closed on both branches before returning.
        return if (cursor.moveToFirst()) {
            val blob = cursor.getBlob(0)
            cursor.close(); blob
        } else { cursor.close(); null }
    }
}
