package com.quaberio.app.update

import org.json.JSONArray
import org.json.JSONObject

/**
 * Metadati di aggiornamento letti da un manifest JSON.
 *  - apkUrl è obbligatorio perché un aggiornamento risulti disponibile.
 *  - apkSha256 (facoltativo) è lo SHA-256 dell'APK, salvato in minuscolo.
 *
 * Può includere una sezione "beta" con gli stessi campi: in modalità beta si usa
 * quella sezione, in modalità stabile non viene mai letta.
 *
 * "notes" può essere di due forme (entrambe supportate):
 *  - STORICO: un array di oggetti {"versionCode", "versionName", "date?", "title?",
 *    "subtitle?", "notes":[...], "sections?":[...]}, uno per versione.
 *  - PIATTA (legacy): un array di bullet strings → mostrata come un'unica versione.
 */
data class UpdateManifest(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String?,
    val exeUrl: String?,
    /** Aggiornamento obbligatorio: campo "required" o, in sua assenza, il vecchio "major". */
    val required: Boolean,
    /** Sotto questa versione l'aggiornamento è obbligatorio (campo "minVersionCode"). */
    val minVersionCode: Int = 0,
    /** SHA-256 dell'APK (lowercase). Null se assente. */
    val apkSha256: String? = null,
    /** Note di patch per versione. Vuoto se mancano. */
    val history: List<PatchNotes> = emptyList(),
) {
    /** Un aggiornamento è disponibile se il versionCode remoto è maggiore del corrente e c'è un apkUrl. */
    fun isNewerThan(currentCode: Int) = latestVersionCode > currentCode && !apkUrl.isNullOrBlank()

    /** Aggiornamento disponibile e obbligatorio (flag required o versione corrente sotto minVersionCode). */
    fun isRequiredFor(currentCode: Int) = isNewerThan(currentCode) && (required || currentCode < minVersionCode)

    companion object {
        /**
         * Campi di testo che, in modalità beta, se assenti nella sezione vengono
         * ereditati dalla root. URL e SHA non vengono ereditati.
         */
        private val INHERITED = setOf("latestVersionName")

        /** Legge la sezione richiesta, con la sola ereditarietà prevista per campi assenti. */
        private fun readField(
            o: JSONObject,
            root: JSONObject,
            beta: Boolean,
            key: String,
        ): String? {
            // An explicit JSON null in the beta section is not Java null, so it blocks inheritance
            // from the root and the field reads as absent.
            val raw = o.opt(key)
                ?: root.takeIf { beta && key in INHERITED }?.opt(key)
            // Excludes JSONObject.NULL, whose toString is "null". Numbers and booleans are kept as
            // their text form.
            val text = raw.takeUnless { it == JSONObject.NULL }?.toString()?.trim()
            return text?.takeIf { it.isNotBlank() }
        }

        private fun parseStrings(array: JSONArray): List<String> = (0 until array.length()).mapNotNull { index ->
            array.optString(index).trim().takeIf(String::isNotBlank)
        }

        /**
         * Parsa il manifest. [beta] = true: usa la sezione "beta" (null se manca);
         * in modalità stabile usa i campi della root. Restituisce null anche se
         * latestVersionCode manca o non è positivo, o se il JSON non è valido.
         */
        fun parse(json: String, beta: Boolean): UpdateManifest? {
            return try {
                val root = JSONObject(json)
                // Beta mode without a "beta" object yields no manifest rather than falling back to
                // the stable fields.
                val o = if (beta) root.optJSONObject("beta") ?: return null else root
                val code = o.optInt("latestVersionCode", -1)
                // Zero and negative codes are rejected, as is a missing one, via the -1 default.
                if (code <= 0) return null
                val name = readField(o, root, beta, "latestVersionName") ?: code.toString()
                // When "required" is present it wins even if false. For example, required:false
                // with major:true gives false.
                val required = when {
                    o.has("required") -> o.optBoolean("required")
                    else -> o.optBoolean("major", false)
                }
                // Beta: senza note proprie nella sezione si usano quelle della root.
                val history = parseNotes(o.opt("notes"), code, name).ifEmpty {
                    if (beta) parseNotes(root.opt("notes"), code, name) else emptyList()
                }
                // In stable mode o is root, so readField never inherits anything.
                UpdateManifest(
                    latestVersionCode = code,
                    latestVersionName = name,
                    apkUrl = readField(o, root, beta, "apkUrl"),
                    exeUrl = readField(o, root, beta, "exeUrl"),
                    required = required,
                    minVersionCode = o.optInt("minVersionCode", 0),
                    apkSha256 = readField(o, root, beta, "apkSha256")?.lowercase(),
                    history = history,
                )
            } catch (_: Throwable) {
                null
            }
        }

        /** Storico dal JSON locale incluso nell'app (array "versions"). */
        fun parseBundled(json: String): List<PatchNotes> = try {
            // A flat string array here gets versionCode 0, because no latest version is known.
            parseNotes(JSONObject(json).optJSONArray("versions"), 0, "")
        } catch (_: Throwable) {
            emptyList()
        }

        /**
         * Converte il valore grezzo di "notes": array di stringhe (una sola versione)
         * o array di oggetti versione, con eventuali sezioni.
         */
        fun parseNotes(raw: Any?, latestCode: Int, latestName: String): List<PatchNotes> {
            val array = raw as? JSONArray ?: return emptyList()
            if (array.length() == 0) return emptyList()
            // The form is chosen from the first element alone and applied to the whole array.
            if (array.opt(0) is String) {
                return listOf(
                    PatchNotes(
                        versionCode = latestCode,
                        versionName = latestName,
                        notes = (0 until array.length())
                            .mapNotNull { array.optString(it).trim().takeIf(String::isNotBlank) },
                    )
                )
            }
            // Entries that are not objects are skipped.
            return (0 until array.length()).mapNotNull { index ->
                val version = array.optJSONObject(index) ?: return@mapNotNull null
                val sectionArray = version.optJSONArray("sections")
                val sections = sectionArray?.let { sections ->
                    (0 until sections.length()).mapNotNull { sectionIndex ->
                        val section = sections.optJSONObject(sectionIndex) ?: return@mapNotNull null
                        // Sections without any non-blank bullet are dropped. The heading may be
                        // blank.
                        NoteSection(
                            heading = section.optString("heading", "").trim(),
                            notes = section.optJSONArray("notes")?.let(::parseStrings).orEmpty(),
                        ).takeIf { it.notes.isNotEmpty() }
                    }
                } ?: emptyList()
                // An existing "notes" array takes precedence over sections, even when it parses to
                // an empty list.
                val strict = version.optJSONArray("notes")?.let(::parseStrings)
                // Without "notes", the bullets of all sections are flattened. A version with
                // neither is dropped.
                val notes = strict ?: sections.flatMap { it.notes }.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // Entries without a positive versionCode are dropped.
                val code = version.optInt("versionCode", -1).takeIf { it > 0 } ?: return@mapNotNull null
                PatchNotes(
                    versionCode = code,
                    versionName = version.optString("versionName", code.toString()),
                    notes = notes,
                    date = version.optString("date", "").takeIf { it.isNotBlank() },
                    title = version.optString("title", "").trim().takeIf { it.isNotBlank() },
                    subtitle = version.optString("subtitle", "").trim().takeIf { it.isNotBlank() },
                    sections = if (version.has("notes")) emptyList() else sections,
                )
            }
        }
    }
}
