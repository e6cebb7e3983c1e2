/*
 * Checks AnnotationsEnvelope in two ways: a three-way merge of base, server and phone marks, and a
 * serialize and parse round trip. The json helper stores one page as page 1, so base and server
 * reach the merge as stored text while the phone's side is passed as an in-memory map.
 */
package uk.co.galravik.drawings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.galravik.drawings.model.AnnotationsEnvelope
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.Point2D
import uk.co.galravik.drawings.model.ShapeAnnotation
import uk.co.galravik.drawings.model.TextAnnotation

class AnnotationsMergeTest {
    private fun json(page: PageAnnotations) = AnnotationsEnvelope.serialize(mapOf(1 to page))

    @Test
    fun `merge keeps both sides' new marks, renames a clashing team pin and keeps local deletions`() {
        val pinA = PinAnnotation(10f, 10f, type = "Pin 1")
        val line = ShapeAnnotation(type = "line", x2 = 50f, y2 = 50f)
        val base = PageAnnotations(pins = mutableListOf(pinA), shapes = mutableListOf(line))
        val server = PageAnnotations(
            pins = mutableListOf(pinA, PinAnnotation(200f, 200f, type = "Pin 2", userId = 9)),
            texts = mutableListOf(TextAnnotation(300f, 300f, text = "Team note")),
            shapes = mutableListOf(line),
        )
        // The phone added its own "Pin 2" and removed the line.
        val local = PageAnnotations(pins = mutableListOf(pinA, PinAnnotation(100f, 100f, type = "Pin 2")))

        // Trace: base has Pin 1 and the line. The server adds a Pin 2 and a note. The phone adds
        // its own Pin 2 and drops the line. So the phone's pin keeps its name, the server's pin
        // becomes Pin 3 and the deletion stands.
        val (merged, teamCount) = AnnotationsEnvelope.threeWayMerge(json(base), json(server), mapOf(1 to local))
        val page = merged[1]!!
        assertEquals(listOf("Pin 1", "Pin 2", "Pin 3"), page.pins.map { it.type })
        // Index 2 sits at x 200, showing that the renamed pin is the server's, while the phone's
        // pin at 100 kept Pin 2.
        assertEquals(200f, page.pins[2].x)
        assertEquals(listOf("Team note"), page.texts.map { it.text })
        assertTrue(page.shapes.isEmpty())
        // Two team marks came in from the server: its pin and its note.
        assertEquals(2, teamCount)
    }

    @Test
    fun `annotations survive a serialize and parse round trip, and the flat format reads as page 1`() {
        val pages = mapOf(
            1 to PageAnnotations(
                pins = mutableListOf(PinAnnotation(1f, 2f, type = "Pin 4", userId = 7)),
                shapes = mutableListOf(ShapeAnnotation(type = "pen", points = listOf(Point2D(1f, 1f), Point2D(5f, 6f)))),
            ),
            2 to PageAnnotations(texts = mutableListOf(TextAnnotation(3f, 4f, text = "Riser"))),
        )
        val json = AnnotationsEnvelope.serialize(pages)
        // userId is written under the snake-case key user_id.
        assertTrue(json.contains("\"user_id\":7"))
        assertEquals(pages, AnnotationsEnvelope.parse(json))
        // Text with no page keys, only a bare pins list, is read as page 1.
        val flat = AnnotationsEnvelope.parse("""{"pins":[{"x":1,"y":2,"type":"Pin 4"}]}""")
        assertEquals(listOf("Pin 4"), flat[1]!!.pins.map { it.type })
    }
}
