package com.lorlanix.inventory

/**
 * One line of a client's inventory sheet: pieces [inStock], its [category] and [notes], how many
 * pieces go in one case ([caseSize], the Cases column) and the weight of one piece in lbs.
 */
data class InventoryItem(
    val inStock: Int,
    val category: String,
    val notes: String?,
    val caseSize: Int? = null,
    val weightLbs: Double? = null,
)

/**
 * Reads and edits inventory CSVs: a header `Canonical Name,In Stock,Category,Notes,Cases` and an
 * optional Weight column (lbs), found by name in any order. A missing column leaves its field
 * empty (the name falls back to the first column); a number that does not read counts as 0 in
 * stock, or as no case size or weight.
 */
object InventoryCsvParser {
    private const val HEADER = "Canonical Name,In Stock,Category,Notes,Cases"

    /** The sheet every installation starts with. */
    val genericDefaultCSV: String = "$HEADER,Weight\n" +
        "Ethernet Cable 50ft,0,Signal,,,\n" +
        "Edison Extension 25ft,0,Power,,,\n" +
        "Power Strip,0,Power,,,\n" +
        "Cable Ramp,0,Accessories,,,\n" +
        "Gaffer Tape,0,Accessories,,,\n" +
        "Sandbag,0,Rigging,25 lb bag,,25\n"

    /** The ETS sheet starts empty. */
    val etsDefaultCSV: String = "$HEADER\n"

    private class Columns(header: List<String>) {
        private val names = header.map { it.trim().lowercase() }
        private fun find(vararg candidates: String) = names.indexOfFirst { n -> candidates.any { n.startsWith(it) } }
        val name = find("canonical name", "name", "item").let { if (it < 0) 0 else it }
        val stock = find("in stock", "stock", "qty")
        val category = find("category")
        val notes = find("notes")
        val cases = find("cases")
        val weight = find("weight")
    }

    private fun List<String>.at(i: Int): String? = if (i in indices) this[i].trim() else null

    /** The items of [text], keyed by name (the first line of a name wins). */
    fun parseCSV(text: String): Map<String, InventoryItem> {
        val lines = text.lines().map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyMap()
        val col = Columns(parseCSVLine(lines.first()))
        val out = LinkedHashMap<String, InventoryItem>()
        for (line in lines.drop(1)) {
            val f = parseCSVLine(line)
            val name = f.at(col.name)?.takeIf { it.isNotEmpty() } ?: continue
            if (name in out) continue
            out[name] = InventoryItem(
                inStock = f.at(col.stock)?.toDoubleOrNull()?.toInt() ?: 0,
                category = f.at(col.category).orEmpty(),
                notes = f.at(col.notes)?.takeIf { it.isNotEmpty() },
                caseSize = f.at(col.cases)?.toIntOrNull()?.takeIf { it > 0 },
                weightLbs = f.at(col.weight)?.toDoubleOrNull()?.takeIf { it > 0 },
            )
        }
        return out
    }

    /** The fields of one CSV line; a quoted field may hold commas and doubled quotes. */
    fun parseCSVLine(line: String): List<String> {
        val fields = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cur.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { fields += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        fields += cur.toString()
        return fields
    }

    /** [s] as one CSV field: quoted, with quotes doubled, when it holds a comma, quote or line break. */
    fun csvField(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    /**
     * [csvText] with the Weight of item [name] (matched trimmed, ignoring case) set to [lbs], or
     * emptied for null; a Weight column is added to the header when needed. Unchanged when the
     * sheet does not list the item.
     */
    fun withWeight(csvText: String, name: String, lbs: Double?): String {
        val lines = csvText.split("\n").toMutableList()
        if (lines.isEmpty() || lines.first().isBlank()) return csvText
        val header = parseCSVLine(lines.first().trimEnd('\r'))
        val col = Columns(header)
        val row = (1 until lines.size).firstOrNull { i ->
            parseCSVLine(lines[i].trimEnd('\r')).at(col.name)?.equals(name.trim(), true) == true
        } ?: return csvText
        if (col.weight < 0 && lbs == null) return csvText
        val weightCol = if (col.weight >= 0) col.weight else header.size
        if (col.weight < 0) lines[0] = lines[0].trimEnd('\r') + ",Weight"
        val fields = parseCSVLine(lines[row].trimEnd('\r')).toMutableList()
        while (fields.size <= weightCol) fields += ""
        fields[weightCol] = lbs?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }.orEmpty()
        lines[row] = fields.joinToString(",") { csvField(it) }
        return lines.joinToString("\n")
    }
}
