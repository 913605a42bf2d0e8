/*
 * Checks NetworkRegion.of, which turns a channel into a US "City, ST" market label or null. Each
 * case builds a one-channel input and compares the label. The market can come from the name, the
 * xmltv id or the category. The second test lists inputs that must give null.
 */
package com.quaberio.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkRegionTest {

    /**
     * Builds a live channel with a fixed id and the category US Locals, so each case varies only
     * the name unless it also passes a category, xmltv id or kind.
     */
    private fun region(name: String, category: String = "US Locals", xmltvId: String? = null, kind: ContentKind = ContentKind.LIVE) =
        NetworkRegion.of(Channel("live-1", name, category, kind, xmltvId = xmltvId))

    @Test fun marketFromNameIdOrCategory() {
        assertEquals("New York, NY", region("ABC 7 New York HD"))
        assertEquals("Atlanta, GA", region("FOX5 Atlanta", "Network"))
        assertEquals("Dallas, TX", region("WFAA | Dallas (TX)"))
        assertEquals("Chicago, IL", region("US: CBS 2 Chicago"))
        assertEquals("New York, NY", region("NBC 4 NY"))
        assertEquals("Denver, CO", region("Denver 7 News at 6"))
        assertEquals("Boston, MA", region("Boston 25 News 6:30 PM"))
        // The name alone holds no city here, so the market must come from the xmltv id; in the
        // next case it comes from the category.
        assertEquals("New York, NY", region("ABC HD", xmltvId = "ABC.(WABC).New.York,.NY.us"))
        assertEquals("Portland, OR", region("KOIN 6", "Locals: Portland, OR"))
    }

    @Test fun noMarketForOtherChannels() {
        assertEquals(null, region("UK: ABC 7 New York"))
        assertEquals(null, region("FOX Sports 1 New York"))
        assertEquals(null, region("Boston 25 News 6"))
        assertEquals(null, region("Casablanca", "Movies"))
        // A movie with a market in its name still gets null, so kind takes part in the decision.
        assertEquals(null, region("ABC 7 New York", kind = ContentKind.MOVIE))
        assertEquals(null, region("\u200BCNN  International", "News"))
    }
}
