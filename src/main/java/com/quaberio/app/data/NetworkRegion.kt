/*
 * Maps a live channel to a US market label such as "Chicago, IL", or to a bare place name, or to
 * null when no market applies. A channel passes through of, which filters by content kind and by
 * network or section words and consults an LRU cache, and then through parse, which drops
 * foreign-tagged and sports channels and tries the name, then the xmltv id, then the category.
 * Each source is cleaned and split into tokens by words. fromName looks for an anchor (a network
 * word, call sign or branded number) and then a city phrase from CITIES after it, while
 * leadingCity handles names that start with a city. A place counts only when tail accepts what
 * follows it, and label picks the state from the codes that tail collected.
 */
package com.quaberio.app.data

/**
 * Derives a US market ("City, ST") for local live channels from the channel
 * name, its xmltv id or its category.
 */
object NetworkRegion {

    /** A city name paired with one of its states. */
    private fun entry(name: String, state: String) = name to state

    /** State codes and their names. */
    private val STATES = mapOf(
        "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas", "CA" to "California",
        "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware", "DC" to "District of Columbia", "FL" to "Florida",
        "GA" to "Georgia", "HI" to "Hawaii", "ID" to "Idaho", "IL" to "Illinois", "IN" to "Indiana",
        "IA" to "Iowa", "KS" to "Kansas", "KY" to "Kentucky", "LA" to "Louisiana", "ME" to "Maine",
        "MD" to "Maryland", "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota", "MS" to "Mississippi",
        "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska", "NV" to "Nevada", "NH" to "New Hampshire",
        "NJ" to "New Jersey", "NM" to "New Mexico", "NY" to "New York", "NC" to "North Carolina", "ND" to "North Dakota",
        "OH" to "Ohio", "OK" to "Oklahoma", "OR" to "Oregon", "PA" to "Pennsylvania", "RI" to "Rhode Island",
        "SC" to "South Carolina", "SD" to "South Dakota", "TN" to "Tennessee", "TX" to "Texas", "UT" to "Utah",
        "VT" to "Vermont", "VA" to "Virginia", "WA" to "Washington", "WV" to "West Virginia", "WI" to "Wisconsin",
        "WY" to "Wyoming", "PR" to "Puerto Rico"
    )

    /** Cities keyed by [keyOf] of their name; a name found in several states collects all of them. */
    private val CITIES: MutableMap<String, City> = HashMap<String, City>().apply {
        // keyOf is called here while the fields declared below are still unset, so it must not
        // read any of them. A city listed with several states becomes one City holding all of them
        // in list order, so Portland gets OR then ME and Kansas City gets MO then KS.
        listOf(
            entry("New York", "NY"), entry("Los Angeles", "CA"), entry("Chicago", "IL"),
            entry("Philadelphia", "PA"), entry("Dallas", "TX"), entry("Fort Worth", "TX"),
            entry("San Francisco", "CA"), entry("Oakland", "CA"), entry("San Jose", "CA"),
            entry("Atlanta", "GA"), entry("Houston", "TX"), entry("Washington", "DC"),
            entry("Boston", "MA"), entry("Phoenix", "AZ"), entry("Seattle", "WA"),
            entry("Tacoma", "WA"), entry("Tampa", "FL"), entry("St. Petersburg", "FL"),
            entry("Minneapolis", "MN"), entry("St. Paul", "MN"), entry("Detroit", "MI"),
            entry("Denver", "CO"), entry("Miami", "FL"), entry("Fort Lauderdale", "FL"),
            entry("Orlando", "FL"), entry("Cleveland", "OH"), entry("Sacramento", "CA"),
            entry("Charlotte", "NC"), entry("Portland", "OR"), entry("Portland", "ME"),
            entry("Raleigh", "NC"), entry("Durham", "NC"), entry("St. Louis", "MO"),
            entry("Indianapolis", "IN"), entry("Pittsburgh", "PA"), entry("Nashville", "TN"),
            entry("Baltimore", "MD"), entry("Salt Lake City", "UT"), entry("San Diego", "CA"),
            entry("San Antonio", "TX"), entry("Hartford", "CT"), entry("New Haven", "CT"),
            entry("Kansas City", "MO"), entry("Austin", "TX"), entry("Columbus", "OH"),
            entry("Columbus", "GA"), entry("Greenville", "SC"), entry("Greenville", "NC"),
            entry("Greenville", "MS"), entry("Spartanburg", "SC"), entry("Cincinnati", "OH"),
            entry("Milwaukee", "WI"), entry("West Palm Beach", "FL"), entry("Las Vegas", "NV"),
            entry("Jacksonville", "FL"), entry("Harrisburg", "PA"), entry("Grand Rapids", "MI"),
            entry("Norfolk", "VA"), entry("Birmingham", "AL"), entry("Greensboro", "NC"),
            entry("Oklahoma City", "OK"), entry("Albuquerque", "NM"), entry("Louisville", "KY"),
            entry("New Orleans", "LA"), entry("Memphis", "TN"), entry("Providence", "RI"),
            entry("Fort Myers", "FL"), entry("Buffalo", "NY"), entry("Fresno", "CA"),
            entry("Richmond", "VA"), entry("Wilkes-Barre", "PA"), entry("Scranton", "PA"),
            entry("Mobile", "AL"), entry("Little Rock", "AR"), entry("Albany", "NY"),
            entry("Albany", "GA"), entry("Knoxville", "TN"), entry("Tulsa", "OK"),
            entry("Lexington", "KY"), entry("Dayton", "OH"), entry("Tucson", "AZ"),
            entry("Spokane", "WA"), entry("Des Moines", "IA"), entry("Green Bay", "WI"),
            entry("Honolulu", "HI"), entry("Roanoke", "VA"), entry("Wichita", "KS"),
            entry("Flint", "MI"), entry("Omaha", "NE"), entry("Springfield", "MO"),
            entry("Springfield", "MA"), entry("Springfield", "IL"), entry("Huntsville", "AL"),
            entry("Columbia", "SC"), entry("Columbia", "MO"), entry("Madison", "WI"),
            entry("Charleston", "SC"), entry("Charleston", "WV"), entry("Toledo", "OH"),
            entry("Syracuse", "NY"), entry("Rochester", "NY"), entry("Rochester", "MN"),
            entry("Chattanooga", "TN"), entry("Harlingen", "TX"), entry("Waco", "TX"),
            entry("El Paso", "TX"), entry("Savannah", "GA"), entry("Cedar Rapids", "IA"),
            entry("Baton Rouge", "LA"), entry("Jackson", "MS"), entry("Jackson", "TN"),
            entry("Colorado Springs", "CO"), entry("Shreveport", "LA"), entry("Burlington", "VT"),
            entry("Tri-Cities", "TN"), entry("Tri-Cities", "WA"), entry("Paducah", "KY"),
            entry("Champaign", "IL"), entry("Myrtle Beach", "SC"), entry("Boise", "ID"),
            entry("Tallahassee", "FL"), entry("Reno", "NV"), entry("Lincoln", "NE"),
            entry("Fort Wayne", "IN"), entry("Evansville", "IN"), entry("Augusta", "GA"),
            entry("Augusta", "ME"), entry("Youngstown", "OH"), entry("Sioux Falls", "SD"),
            entry("Fargo", "ND"), entry("Lansing", "MI"), entry("Tyler", "TX"),
            entry("Peoria", "IL"), entry("Traverse City", "MI"), entry("Montgomery", "AL"),
            entry("Santa Barbara", "CA"), entry("Monterey", "CA"), entry("Salinas", "CA"),
            entry("Eugene", "OR"), entry("Macon", "GA"), entry("Corpus Christi", "TX"),
            entry("Lafayette", "LA"), entry("Lafayette", "IN"), entry("Bakersfield", "CA"),
            entry("Yakima", "WA"), entry("La Crosse", "WI"), entry("Wilmington", "NC"),
            entry("Wilmington", "DE"), entry("Amarillo", "TX"), entry("Lubbock", "TX"),
            entry("Odessa", "TX"), entry("Midland", "TX"), entry("Rockford", "IL"),
            entry("Topeka", "KS"), entry("Duluth", "MN"), entry("Wausau", "WI"),
            entry("Beaumont", "TX"), entry("Palm Springs", "CA"), entry("Anchorage", "AK"),
            entry("Fairbanks", "AK"), entry("Juneau", "AK"), entry("Medford", "OR"),
            entry("Erie", "PA"), entry("Joplin", "MO"), entry("Sioux City", "IA"),
            entry("Wichita Falls", "TX"), entry("Terre Haute", "IN"), entry("Bluefield", "WV"),
            entry("Binghamton", "NY"), entry("Billings", "MT"), entry("Missoula", "MT"),
            entry("Great Falls", "MT"), entry("Bangor", "ME"), entry("Rapid City", "SD"),
            entry("Lake Charles", "LA"), entry("Abilene", "TX"), entry("Minot", "ND"),
            entry("Bismarck", "ND"), entry("Utica", "NY"), entry("Elmira", "NY"),
            entry("Watertown", "NY"), entry("Clarksburg", "WV"), entry("Panama City", "FL"),
            entry("Gainesville", "FL"), entry("Hattiesburg", "MS"), entry("Biloxi", "MS"),
            entry("Idaho Falls", "ID"), entry("Pocatello", "ID"), entry("Twin Falls", "ID"),
            entry("Laredo", "TX"), entry("Yuma", "AZ"), entry("Grand Junction", "CO"),
            entry("Casper", "WY"), entry("Cheyenne", "WY"), entry("Mankato", "MN"),
            entry("Lima", "OH"), entry("Zanesville", "OH"), entry("Parkersburg", "WV"),
            entry("Harrisonburg", "VA"), entry("Charlottesville", "VA"), entry("Jonesboro", "AR"),
            entry("Fort Smith", "AR"), entry("Alexandria", "LA"), entry("Monroe", "LA"),
            entry("Ottumwa", "IA"), entry("Quincy", "IL"), entry("St. Joseph", "MO"),
            entry("Victoria", "TX"), entry("San Angelo", "TX"), entry("Marquette", "MI"),
            entry("Alpena", "MI"), entry("Presque Isle", "ME"), entry("Glendive", "MT"),
            entry("North Platte", "NE"), entry("Helena", "MT"), entry("Butte", "MT"),
            entry("Eureka", "CA"), entry("Chico", "CA"), entry("Redding", "CA"),
            entry("Bend", "OR"), entry("Meridian", "MS"), entry("Dothan", "AL"),
            entry("Greenwood", "MS"), entry("Wheeling", "WV"), entry("Steubenville", "OH"),
            entry("Sherman", "TX"), entry("Tampa Bay", "FL"), entry("Bay Area", "CA"),
            entry("Long Island", "NY"), entry("Brooklyn", "NY"), entry("San Juan", "PR"),
            entry("Kansas City", "KS")
        ).forEach { (name, state) ->
            getOrPut(keyOf(name)) { City(name, mutableListOf()) }.states.add(state)
        }
    }

    /**
     * Runs after CITIES and STATES are set and before MAX_WORDS, so MAX_WORDS also counts the
     * alias and state-name keys added here. NONE is a compile-time constant, which is why it can
     * be read here although it is declared below.
     */
    init {
        // Gives Washington a second state beside DC, so label returns the bare "Washington" unless
        // a DC code follows, as it does for any city with two states.
        CITIES.getValue("washington").states += NONE
        // aliases share the entry of the city they stand for
        mapOf(
            "st louis" to "St. Louis", "saint louis" to "St. Louis",
            "saint paul" to "St. Paul", "saint petersburg" to "St. Petersburg",
            "saint joseph" to "St. Joseph", "ft myers" to "Fort Myers",
            "ft worth" to "Fort Worth", "ft lauderdale" to "Fort Lauderdale",
            "ft wayne" to "Fort Wayne", "ft smith" to "Fort Smith",
            "nyc" to "New York", "new york city" to "New York",
            "slc" to "Salt Lake City", "philly" to "Philadelphia"
        ).forEach { (alias, name) -> CITIES[alias] = CITIES.getValue(keyOf(name)) }
        // a separate Washington entry for the DC spellings
        val fullWashington = City("Washington", mutableListOf(NONE))
        // placeAt tries the longest phrase first, so the tokens "Washington DC" (words has already
        // stripped the dots from "D.C.") reach this entry rather than the one-word Washington.
        CITIES["washington dc"] = fullWashington
        CITIES[NONE] = fullWashington
        // every state name is also a place, without a state of its own
        STATES.values.forEach { state -> CITIES.putIfAbsent(keyOf(state), City(state, mutableListOf())) }
    }

    /**
     * This is the longest key in words, for example three for "salt lake city", and it caps how
     * many tokens placeAt joins. It has to be computed after the init block has added every key.
     */
    private val MAX_WORDS = CITIES.keys.maxOf { it.split(" ").size }

    private const val NONE = ""

    /**
     * isAnchor matches this against whole tokens, so "abc" counts as an anchor but "abcd" does
     * not.
     */
    private val NETWORK_WORD = Regex("abc|cbs|nbc|fox|cw|pbs|mytv|mynetworktv|mntv|ion|telemundo|univision|unimas", RegexOption.IGNORE_CASE)
    /**
     * Unlike NETWORK_WORD, this searches inside the text and needs a word boundary before the
     * network word and no letter after it, so "ABC7" matches while "Foxborough" does not.
     */
    private val NETWORK = Regex("\\b(abc|cbs|nbc|fox|cw|pbs|mytv|mynetworktv|mntv|ion|telemundo|univision|unimas)(?![a-z])", RegexOption.IGNORE_CASE)
    /**
     * Splits a token such as "ABC7" or "fox13" into its network word and number; matchEntire
     * leaves "ABC7HD" whole.
     */
    private val GLUED = Regex("(abc|cbs|nbc|fox|cw|pbs|mytv|mynetworktv|mntv|ion|telemundo|univision|unimas)(\\d{1,3})", RegexOption.IGNORE_CASE)
    /**
     * The one- or two-digit channel number that leadingCity expects right after the city.
     */
    private val LEAD_NUMBER = Regex("\\d{1,2}")
    // station brands made of a city and a number
    private val BRANDS = setOf("denver 7", "boston 25", "cleveland 19")
    /**
     * Splits only the first token of a name, so "Boston25" becomes "Boston" and "25" before
     * leadingCity looks up the city.
     */
    private val CITY_GLUED = Regex("([A-Za-z]+)(\\d{1,2})")
    /**
     * The channel number that placeThenNumber expects right after a place.
     */
    private val CHANNEL_NUMBER = Regex("\\d{1,3}")
    /**
     * An hour from 1 to 12, with an optional leading zero and an optional glued am or pm, such as
     * "6" or "06pm".
     */
    private val TIME = Regex("(1[0-2]|0?[1-9])(am|pm)?", RegexOption.IGNORE_CASE)
    /**
     * Minutes from 00 to 59 that come after a colon, which words has already turned into a "|"
     * token.
     */
    private val TIME_MINUTES = Regex("[0-5]\\d(am|pm)?", RegexOption.IGNORE_CASE)
    private val AM_PM = Regex("am|pm", RegexOption.IGNORE_CASE)
    /**
     * Case-sensitive, so "KTLA" and "WABC" are anchors but "ktla" is not.
     */
    private val CALL_SIGN = Regex("[KW][A-Z]{2,3}")
    /**
     * The digits are matched literally and only the word ignores case, so both "7NEWS" and
     * "11Alive" match.
     */
    private val BRAND_NUM = Regex("\\d{1,2}(?i:news|alive)")
    /**
     * Category words that let of go on even when the name has no network word.
     */
    private val SECTION = Regex("network|local|affiliate", RegexOption.IGNORE_CASE)
    /**
     * Any match in the name or the category makes parse return null.
     */
    private val SPORTS = Regex(
        "\\bsports?\\b|\\bsportsnet\\b|\\baltitude\\b|\\bpac[ -]?12\\b|\\bbally\\b|\\byes network\\b|" +
            "\\bnesn\\b|\\bmsg\\b|\\bmarquee\\b|\\bespn",
        RegexOption.IGNORE_CASE
    )

    /**
     * A leading country tag such as "UK:", "[US]", "(CA)" or "USA - ". It is case-sensitive and
     * anchored at the start, and group 1 holds the tag that foreign checks.
     */
    private val PREFIX = Regex("^[\\[(|]?\\s*([A-Z]{2}|USA)\\s*(?:[:|\\])]|-\\s)\\s*")
    /**
     * Matched only against whole tokens. tail skips these, and they may end a leadingCity name.
     */
    private val QUALITY = Regex("hd|fhd|uhd|4k|sd|hq|hevc|h265|raw|1080p?|720p?|60fps", RegexOption.IGNORE_CASE)
    /**
     * Matches spaced dash runs or any bare bar, colon, bullet, slash, en dash or em dash. words
     * replaces each match with a "|" token, so an unspaced hyphen as in "Wilkes-Barre" is left for
     * words to turn into a space.
     */
    private val SEPARATOR = Regex("\\s+[-–—]+\\s+|[|:•/–—]")
    private val NUMBER = Regex("\\d+")

    /**
     * Strips a trailing ".us" from an xmltv id before its dots become spaces.
     */
    private val ID_SUFFIX = Regex("\\.us$", RegexOption.IGNORE_CASE)

    /**
     * Unicode format characters such as zero-width spaces, which clean removes.
     */
    private val INVISIBLE = Regex("\\p{Cf}")
    private val SPACES = Regex("[\\s\\u00A0]+")

    private fun clean(s: String) = s.replace(INVISIBLE, "").replace(SPACES, " ").trim()

    /** Case and spacing differences are not different markets. */
    private fun keyOf(s: String) = s.lowercase()
        .replace(".", "")
        .replace('-', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()

    /** Whether the name's prefix marks a foreign channel. */
    private fun foreign(s: String) = PREFIX.find(clean(s))?.groupValues?.get(1).let {
        // it is null when there is no tag, so only a tag other than US or USA marks a channel as
        // foreign: "UK| BBC One" is foreign, while "US: ABC 7" is not.
        it != null && !it.equals("US", ignoreCase = true) &&
            !it.equals("USA", ignoreCase = true)
    }

    private fun sports(name: String, category: String) =
        SPORTS.containsMatchIn(clean(name)) || SPORTS.containsMatchIn(clean(category))

    /** Inner text of a parenthesized token, or null. */
    private fun paren(t: String): String? =
        if (t.length > 2 && t.startsWith('(') && t.endsWith(')')) t.substring(1, t.length - 1) else null

    private fun isAnchor(t: String): Boolean {
        // A parenthesized token is unwrapped first, so "(WABC)" counts as an anchor.
        val w = paren(t) ?: t
        // a network word, call sign or branded number, also inside parentheses
        return NETWORK_WORD.matches(w) || CALL_SIGN.matches(w) || BRAND_NUM.matches(w)
    }

    /** Splits a name into tokens, with separators and commas as tokens of their own. */
    private fun words(raw: String): List<String> {
        // The order matters: separators become " | " before commas are spaced out and dots and
        // hyphens are removed. So "St. Louis" gives "St Louis" and "6:30" gives "6 | 30".
        val spaced = clean(raw)
            .replace(SEPARATOR, " | ")
            .replace(",", " , ")
            .replace(".", "")
            .replace('-', ' ')
        // Splitting on single spaces leaves empty strings where spaces were doubled, and the
        // filter drops them. For example, "ABC7 - New York, NY (HD)" gives ABC, 7, |, New, York,
        // ",", NY, (HD).
        return spaced.split(" ").filter { it.isNotEmpty() }.flatMap { token ->
            val m = GLUED.matchEntire(token)
            when {
                // a glued token is split into its two parts
                m != null -> listOf(m.groupValues[1], m.groupValues[2])
                else -> listOf(token)
            }
        }
    }

    /** The longest city phrase starting at [i], widest known name first. */
    private fun placeAt(w: List<String>, i: Int): Pair<City, Int>? {
        // Tries the widest phrase first: "Kansas City MO" tries "kansas city mo", then finds
        // "kansas city" and uses 2 tokens, so the state name Kansas is never reached. When i is at
        // or past the end, the range is empty and the result is null.
        for (n in minOf(MAX_WORDS, w.size - i) downTo 1) {
            // Only lowercasing is needed, because the tokens already lack dots and hyphens and so
            // compare equal to keyOf keys; the "|" and "," tokens never match.
            CITIES[w.subList(i, i + n).joinToString(" ").lowercase()]?.let { return it to n }
        }
        return null
    }

    /**
     * State codes after a place; null when anything but states, separators,
     * quality marks or further places with a state follows.
     */
    private fun tail(w: List<String>, start: Int): List<String>? {
        // After "Portland", the tokens ", ME (HD)" give the codes [ME]. After "Dallas", the tokens
        // "Fort Worth TX" skip Fort Worth and give [TX].
        val codes = mutableListOf<String>()
        var i = start
        while (i < w.size) {
            val t = w[i]
            val p = paren(t)
            when {
                QUALITY.matches(t) || t == "|" || t == "," -> i++
                p != null -> {
                    // "(NY)" adds NY, while "(HD)" or any other parenthesized token is skipped
                    // without adding a code.
                    if (p in STATES) codes.add(p)
                    i++
                }
                // Bare codes are case-sensitive: "ny" is not a code, and it makes tail return
                // null. A following state name such as "Texas" has no states and also ends in
                // null.
                t in STATES -> { codes.add(t); i++ }
                // another place with a state may follow
                placeAt(w, i)?.first?.states?.isNotEmpty() == true -> i += placeAt(w, i)!!.second
                else -> return null
            }
        }
        // An empty list means that only separators, quality marks or other places followed; label
        // then falls back to the city's only state if it has just one.
        return codes
    }

    private fun label(c: City, codes: List<String>): String {
        // Portland [OR, ME] gives "Portland, ME" with the codes [ME] and "Portland" with no codes.
        // Dallas [TX] gives "Dallas, TX" with no codes and "Dallas" with [OK]. The inner return
        // leaves label with the bare name.
        return if (c.states.isEmpty()) c.name
        else c.name + ", " + (codes.firstOrNull { it in c.states }
            ?: if (c.states.size == 1 && codes.isEmpty()) c.states[0] else return c.name)
    }

    /** A place at [i] that only a valid tail may follow. */
    private fun placeFrom(w: List<String>, i: Int): String? {
        val (c, used) = placeAt(w, i) ?: return null
        // A found place is still dropped when anything else follows it, so "Chicago Tonight"
        // yields null.
        return label(c, tail(w, i + used) ?: return null)
    }

    private fun fromName(raw: String, isId: Boolean): String? {
        var t = clean(raw)
        // An id such as "ABC.New.York.us" becomes "ABC New York", which then resolves to "New
        // York, NY".
        if (isId) t = t.replace(ID_SUFFIX, "").replace('.', ' ').replace('_', ' ')
        val w = words(t.replace(PREFIX, ""))
        // Names without an anchor go to leadingCity, while ids without one give null.
        val first = w.indexOfFirst(::isAnchor)
        if (first < 0) return if (isId) null else leadingCity(w)
        // Each anchor in turn gets the first chance to be followed by a place.
        for (a in first until w.size) {
            if (!isAnchor(w[a])) continue
            // skip numbers, separators, anchors and parenthesized tokens after the anchor
            var i = a + 1
            // Records whether a number has already been skipped; if so, placeThenNumber is not
            // tried.
            var brand = false
            // For "ABC 7 (WABC) | New York", the anchor ABC skips 7, (WABC) and "|", and i stops
            // at New.
            while (i < w.size && (NUMBER.matches(w[i]) || w[i] == "|" || isAnchor(w[i]) || paren(w[i]) != null)) {
                brand = brand || NUMBER.matches(w[i])
                i++
            }
            // "NY" is not a CITIES key, so "NBC 4 NY HD" needs this case to give "New York, NY".
            // It applies only when tail finds no further codes.
            if (w.getOrNull(i) == "NY" && tail(w, i + 1)?.isEmpty() == true) return "New York, NY"
            placeFrom(w, i)?.let { return it }
            // without a number yet, the place may be followed by one
            if (!brand) placeThenNumber(w, i)?.let { return it }
        }
        // otherwise any place after the first anchor
        for (i in first + 1 until w.size) {
            // For "FOX News Chicago", the anchor loop finds nothing after FOX, but this scan
            // reaches Chicago and returns "Chicago, IL".
            placeFrom(w, i)?.let { return it }
        }
        return null
    }

    /** A place at [i] followed by a channel number and a valid tail. */
    private fun placeThenNumber(w: List<String>, i: Int): String? {
        val (c, used) = placeAt(w, i) ?: return null
        // For "NBC New York 4", the place uses 2 tokens and "4" is the number, so tail starts
        // after it and gives "New York, NY".
        if (!CHANNEL_NUMBER.matches(w.getOrNull(i + used) ?: "")) return null
        return label(c, tail(w, i + used + 1) ?: return null)
    }

    /** A name that starts with a city followed by a channel number or a known brand. */
    private fun leadingCity(words: List<String>): String? {
        // "Boston25 HD" becomes Boston, 25, HD.
        val w = words.firstOrNull()?.let { CITY_GLUED.matchEntire(it) }
            ?.groupValues?.let { listOf(it[1], it[2]) + words.drop(1) }
            ?: words
        val (c, used) = placeAt(w, 0) ?: return null
        // Rejects state names, which have no states of their own.
        if (c.states.isEmpty()) return null
        var i = used
        // in binds more loosely than +, so the joined string is what gets tested, for example
        // "denver 7".
        val brand = keyOf(c.name) + " " + (w.getOrNull(i) ?: "") in BRANDS
        // Without a brand, a one- or two-digit number must follow: "Chicago 5 ..." continues,
        // while "Chicago Tonight" returns null.
        if (!brand && !LEAD_NUMBER.matches(w.getOrNull(i) ?: "")) return null
        // Steps past the number, which a brand also includes.
        i++
        var news = false
        when {
            w.getOrNull(i).equals("eyewitness", true) && w.getOrNull(i + 1).equals("news", true) -> {
                i += 2; news = true
            }
            w.getOrNull(i).equals("news", true) -> { i++; news = true }
        }
        // A bare "City N" is not enough; the name needs a brand, a news word or a quality mark.
        var strong = brand || news
        if (news && w.getOrNull(i).equals("at", true)) {
            // "News at 6 | 30 pm" consumes the whole time; a missing hour gives null.
            i = timeEnd(w, i + 1)
            if (i < 0) return null
        } else if (news && i < w.size && !QUALITY.matches(w[i])) {
            val e = timeEnd(w, i)
            // Without "at", a lone bare number such as "News 10" is rejected, while "News 10pm"
            // and "News 6 | 30" are accepted.
            if (e < 0 || e == i + 1 && !Regex("\\d(am|pm)$", RegexOption.IGNORE_CASE).containsMatchIn(w[i])) return null
            i = e
        }
        // trailing quality marks
        while (i < w.size && QUALITY.matches(w[i])) { i++; strong = true }
        // Every token must be used. With no codes, "Denver 7 HD" gives "Denver, CO", while
        // "Chicago 5" returns null because it is not strong.
        return if (strong && i == w.size) label(c, emptyList()) else null
    }

    /** Index after a time (hour, optional minutes, optional am/pm) at [start], or -1 when there is none. */
    private fun timeEnd(w: List<String>, start: Int): Int {
        var i = start
        if (!TIME.matches(w.getOrNull(i) ?: "")) return -1
        i++
        if (w.getOrNull(i) == "|" && TIME_MINUTES.matches(w.getOrNull(i + 1) ?: "")) i += 2
        if (AM_PM.matches(w.getOrNull(i) ?: "")) i++
        return i
    }

    /** The first place in the category that only a valid tail follows. */
    private fun fromCategory(raw: String): String? {
        val w = words(clean(raw).replace(PREFIX, ""))
        // Category "Local | Chicago" skips Local and "|", then gives "Chicago, IL".
        return w.indices.firstNotNullOfOrNull { placeFrom(w, it) }
    }

    fun parse(name: String, category: String = "", xmltvId: String? = null): String? {
        // name first, then the xmltv id, then the category
        if (foreign(name) || foreign(category) || sports(name, category)) return null
        // A blank xmltv id or category is skipped rather than parsed.
        return fromName(name, isId = false)
            ?: xmltvId?.takeIf { it.isNotBlank() }?.let { fromName(it, isId = true) }
            ?: category.takeIf { it.isNotBlank() }?.let(::fromCategory)
    }

    private const val CACHE_MAX = 512
    /** LRU cache of parse results; an empty string records "no region". */
    private val cache = object : LinkedHashMap<String, String>(CACHE_MAX, .75f, true) {
        // With access order set to true, each get moves its entry to the end, so the least
        // recently used entry is dropped once the map exceeds CACHE_MAX.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > CACHE_MAX
    }

    /**
     * Reads under the same lock that every cache access uses.
     */
    internal val cacheSize get() = synchronized(cache) { cache.size }

    /** The region of a live network or local channel, or null. */
    fun of(c: Channel): String? {
        // && binds before ||, so the method returns null unless the channel is LIVE and either its
        // category has a section word or its name has a network word.
        if (c.kind != ContentKind.LIVE ||
            !SECTION.containsMatchIn(c.category) && !NETWORK.containsMatchIn(clean(c.name))) return null
        val key = c.name + "|" + c.category + "|" + (c.xmltvId ?: "")
        // Reads must hold the lock too, because an access-order get reorders the map. A stored
        // empty value returns null without parsing again.
        synchronized(cache) { cache[key] }?.let { return it.ifEmpty { null } }
        // parse runs outside the lock, so two threads may parse the same key at once; both store
        // the same result.
        val region = parse(c.name, c.category, c.xmltvId)
        synchronized(cache) { cache[key] = region.orEmpty() }
        return region
    }

    /**
     * Several keys can point at one City, as aliases do, so a change to its states shows under
     * every such key; states is changed only during initialization.
     */
    class City(val name: String, val states: MutableList<String>)
}
