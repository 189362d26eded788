/*
 * Checks under Robolectric that DatabaseHelper keys stored files by name, so saving again under
 * the same name replaces the earlier bytes.
 */
package com.welvinor.mediapelayanan

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    @Test
    fun saveFileInsertsThenOverwritesSameName() {
        val db = DatabaseHelper(RuntimeEnvironment.getApplication())
        db.saveFile("a.mp3", byteArrayOf(1))
        db.saveFile("a.mp3", byteArrayOf(2, 3))
        db.saveFile("b.mp4", byteArrayOf(4))
        // Two rows rather than three show that the second save of a.mp3 overwrote the first. A
        // name that was never saved reads back as null.
        db.getAllFiles().use { assertEquals(2, it.count) }
        assertArrayEquals(byteArrayOf(2, 3), db.getFileData("a.mp3"))
        assertNull(db.getFileData("c.mp3"))
        db.close()
    }
}
