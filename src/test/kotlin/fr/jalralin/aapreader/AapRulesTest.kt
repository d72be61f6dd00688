package fr.jalralin.aapreader

import org.junit.Assert.assertEquals
import org.junit.Test

/** The tag rules that the scroll rests on: 150 words a minute (the default) is 96 px/s. */
class AapRulesTest {
    private fun speeds(text: String) = parseAapText(text).speedMarkers.map { it.offset to it.pxPerSec }

    private fun assertSpeeds(expected: List<Pair<Int, Float>>, text: String) {
        val actual = speeds(text)
        assertEquals(expected.map { it.first }, actual.map { it.first })
        expected.zip(actual).forEach { (e, a) -> assertEquals(e.second, a.second, 0.01f) }
    }

    @Test
    fun tagsAreRemovedAndGiveSpeedAndPauseOffsets() {
        val parsed = parseAapText("[MPM=120]Bonjour [PAUSE=1.5]le [VIT=300]monde[/VIT] fin")
        assertEquals("Bonjour le monde fin", parsed.cleanText)
        assertEquals(120f, parsed.defaultMpm)
        assertEquals(listOf(PauseMarkerOffset(8, 1500L)), parsed.pauseMarkers)
        assertSpeeds(listOf(0 to 96f, 0 to 76.8f, 11 to 192f, 16 to 76.8f), "[MPM=120]Bonjour [PAUSE=1.5]le [VIT=300]monde[/VIT] fin")
    }

    @Test
    fun defaultSpeedTagsChangeTheBaseOnlyOutsideASegment() {
        assertSpeeds(listOf(0 to 96f, 0 to 48f), "[VITDEF=75]a")
        assertSpeeds(listOf(0 to 96f, 0 to 192f, 2 to 96f), "[VIT=300]a[MPM=60]b[/VIT]c")
        assertEquals(60f, parseAapText("[VIT=300]a[MPM=60]b[/VIT]c").defaultMpm)
    }

    @Test
    fun aClosingTagWithoutOpenerKeepsTheBaseSpeed() {
        assertEquals("ab", parseAapText("a[/VIT]b").cleanText)
        assertSpeeds(listOf(0 to 96f, 1 to 96f), "a[/VIT]b")
    }

    @Test
    fun malformedTagsStayAsTextAndAZeroPauseIsDropped() {
        val parsed = parseAapText("[PAUSE=x]a[VIT=]b[MPM=5 c")
        assertEquals("[PAUSE=x]a[VIT=]b[MPM=5 c", parsed.cleanText)
        assertEquals(emptyList<PauseMarkerOffset>(), parsed.pauseMarkers)
        assertSpeeds(listOf(0 to 96f), "[PAUSE=x]a[VIT=]b[MPM=5 c")
        val zero = parseAapText("a[PAUSE=0]b")
        assertEquals("ab", zero.cleanText)
        assertEquals(emptyList<PauseMarkerOffset>(), zero.pauseMarkers)
    }

    @Test
    fun aZeroSpeedFallsBackToTheDefaultAndAHugeOneIsClamped() {
        assertSpeeds(listOf(0 to 96f, 0 to 96f), "[MPM=0]a")
        assertSpeeds(listOf(0 to 96f, 0 to 900f), "[VIT=100000]a")
    }

    @Test
    fun speedAtScrollTakesTheLastMarkerAtOrAboveTheScroll() {
        val markers = listOf(SpeedMarkerY(0f, 50f), SpeedMarkerY(100f, 200f), SpeedMarkerY(300f, 1000f))
        assertEquals(96f, speedAtScroll(10f, emptyList()))
        assertEquals(50f, speedAtScroll(-5f, markers))
        assertEquals(200f, speedAtScroll(100f, markers))
        assertEquals(200f, speedAtScroll(299f, markers))
        assertEquals(900f, speedAtScroll(400f, markers))
    }
}
