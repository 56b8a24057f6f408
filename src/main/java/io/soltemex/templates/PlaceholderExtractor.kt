/*
 * Reads a Word, PowerPoint or spreadsheet template with Apache POI and returns the distinct
 * {{key}} placeholder names found in its text. extract checks that the file exists, picks one of
 * three collectors by the lowercased type string, and removes duplicates from the combined list.
 * Each collector opens the file stream and the POI document in nested use blocks so both get
 * closed. It walks the parts of the document that hold text and passes each piece to
 * findPlaceholders, which applies the shared regex.
 */
package io.soltemex.templates

import java.io.File
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * PlaceholderExtractor — 문서 템플릿 → 플레이스홀더 추출
 *
 * 지원 형식:
 * - Word (.docx): 문단 + 테이블 텍스트
 * - PowerPoint (.pptx): 슬라이드 텍스트 + 테이블
 * - Spreadsheet (.xlsx): 시트별 셀 텍스트
 *
 * 플레이스홀더 패턴: {{key}}
 */
object PlaceholderExtractor {

    // 플레이스홀더 패턴: {{key}} (중괄호 안쪽 앞뒤 공백은 키에서 제외)
    private val placeholderPattern = Regex("\\{\\{\\s*([^}\\s][^}]*?)\\s*\\}\\}")

    /**
     * Type matching ignores case, so "Word" and "word" both work; an unrecognized type returns an
     * empty list instead of failing, while a missing file throws IllegalArgumentException.
     */
    fun extract(file: File, type: String): List<String> {
        if (!file.exists()) throw IllegalArgumentException("File not found: ${file.absolutePath}")
        val placeholders = when (type.lowercase()) {
            "word" -> collectWordPlaceholders(file)
            "powerpoint" -> collectPowerPointPlaceholders(file)
            "spreadsheet" -> collectSpreadsheetPlaceholders(file)
            else -> emptyList()
        }
        // distinct keeps the first occurrence of each key in order, e.g. [name, date, name]
        // becomes [name, date].
        return placeholders.distinct()
    }

    private fun collectWordPlaceholders(file: File): List<String> {
        val placeholders = mutableListOf<String>()
        file.inputStream().use { input ->
            XWPFDocument(input).use { doc ->
                doc.paragraphs.forEach { paragraph ->
                    placeholders.addAll(findPlaceholders(paragraph.text))
                }
                // Body paragraphs do not include text inside tables, so each table is walked cell
                // by cell and every paragraph in each cell is scanned.
                doc.tables.forEach { table ->
                    table.rows.forEach { row ->
                        row.tableCells.forEach { cell ->
                            cell.paragraphs.forEach { paragraph ->
                                placeholders.addAll(findPlaceholders(paragraph.text))
                            }
                        }
                    }
                }
            }
        }
        return placeholders
    }

    private fun collectPowerPointPlaceholders(file: File): List<String> {
        val placeholders = mutableListOf<String>()
        file.inputStream().use { input ->
            XMLSlideShow(input).use { slides ->
                slides.slides.forEach { slide ->
                    slide.shapes.forEach { shape ->
                        when (shape) {
                            is XSLFTextShape -> placeholders.addAll(findPlaceholders(shape.text))
                            is XSLFTable -> {
                                // Only top-level shapes are examined; a shape that is neither a
                                // text shape nor a table, such as a group, contributes nothing.
                                shape.rows.forEach { row ->
                                    row.cells.forEach { cell ->
                                        placeholders.addAll(findPlaceholders(cell.text))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return placeholders
    }

    private fun collectSpreadsheetPlaceholders(file: File): List<String> {
        val placeholders = mutableListOf<String>()
        file.inputStream().use { input ->
            XSSFWorkbook(input).use { workbook ->
                for (sheetIndex in 0 until workbook.numberOfSheets) {
                    val sheet = workbook.getSheetAt(sheetIndex)
                    sheet.forEach { row ->
                        row.forEach { cell ->
                            val text = runCatching { cell.stringCellValue }.getOrNull()
                            if (text != null) {
                                placeholders.addAll(findPlaceholders(text))
                            }
                        }
                    }
                }
            }
        }
        return placeholders
    }

    /**
     * The key must start with a character that is neither '}' nor whitespace, and it cannot
     * contain '}'; surrounding spaces are dropped. For example, "Dear {{ name }}, {{date}}" gives
     * [name, date], while "{{ }}" and "{{}}" give nothing.
     */
    fun findPlaceholders(text: String): List<String> {
        return placeholderPattern.findAll(text).map { it.groupValues[1].trim() }.toList()
    }
}
