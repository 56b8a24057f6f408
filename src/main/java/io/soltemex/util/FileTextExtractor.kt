/*
 * Converts a document file into plain text by choosing a parser from its lowercased extension.
 * Each format branch opens the file, walks its structure, appends text to a StringBuilder and
 * returns the result. Byte input is first written to a temporary file carrying the original
 * extension, so it goes through the same dispatch. Parser branches catch exceptions and return a
 * message string, and an unknown extension also returns a message, so every outcome comes back as
 * a String.
 */
package io.soltemex.util

import java.io.File
import java.io.FileInputStream
import kr.dogfoot.hwplib.reader.HWPReader
import kr.dogfoot.hwplib.tool.textextractor.TextExtractMethod
import kr.dogfoot.hwplib.tool.textextractor.TextExtractor
import kr.dogfoot.hwpxlib.reader.HWPXReader
import kr.dogfoot.hwpxlib.tool.textextractor.TextExtractMethod as HwpxTextExtractMethod
import kr.dogfoot.hwpxlib.tool.textextractor.TextExtractor as HwpxTextExtractor
import kr.dogfoot.hwpxlib.tool.textextractor.TextMarks
import nl.siegmann.epublib.epub.EpubReader
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * 파일 형식별 텍스트 추출 유틸리티
 *
 * 사용:
 *   FileTextExtractor.extractText(file) → String (추출된 텍스트)
 *   FileTextExtractor.extractTextFromBytes(bytes, ext) → String
 *
 * 지원 형식:
 *   PDF    → PDFBox
 *   DOCX   → Apache POI XWPF
 *   XLSX   → Apache POI XSSF
 *   PPTX   → Apache POI XSLF
 *   TXT    → 원본 그대로
 *   HWP    → hwplib (바이너리)
 *   HWPX   → hwpxlib (XML)
 *   EPUB   → epublib (텍스트 추출)
 */
object FileTextExtractor {

    /**
     * Matching ignores case, so "Report.PDF" goes to the PDF branch. A name with no dot has an
     * empty extension and gets the unsupported message.
     */
    fun extractText(file: File): String {
        // The format cases are checked before the plain-text set, and only the parser branches are
        // wrapped in try.
        return when (val ext = file.extension.lowercase()) {
            "pdf" -> extractPdfText(file)
            "docx" -> extractWordText(file)
            "xlsx" -> extractExcelText(file)
            "pptx" -> extractPowerPointText(file)
            "hwp" -> extractHwpText(file)
            "hwpx" -> extractHwpxText(file)
            "epub" -> extractEpubText(file)
            in plainTextExtensions -> file.readText(Charsets.UTF_8)
            else -> "Unsupported file type: $ext"
        }
    }

    fun extractTextFromBytes(bytes: ByteArray, originalName: String): String {
        // The default "" covers names without a dot. "a.b.HWP" yields "hwp".
        val ext = originalName.substringAfterLast('.', "").lowercase()
        // The temp file keeps the extension so that extractText picks the same branch it would for
        // the original name.
        val tempFile = File.createTempFile("extract-", ".$ext")
        try {
            tempFile.writeBytes(bytes)
            return extractText(tempFile)
        } finally {
            // The text is computed before this runs, and the file is deleted whether extraction
            // returned or threw.
            tempFile.delete()
        }
    }

    private fun extractPdfText(file: File): String {
        return try {
            val doc = Loader.loadPDF(file)
            // The document is closed in finally, so it is released even if getText throws.
            try {
            val stripper = PDFTextStripper()
            stripper.getText(doc)
            } finally {
            doc.close()
            }
        } catch (e: Exception) {
            "PDF extraction failed: ${e.message}"
        }
    }

    private fun extractWordText(file: File): String {
        return try {
            val doc = XWPFDocument(FileInputStream(file))
            val sb = StringBuilder()
            // All body paragraphs come first and every table follows, so table text appears after
            // the paragraphs whatever its position in the document.
            doc.paragraphs.forEach { paragraph ->
                sb.appendLine(paragraph.text)
            }
            doc.tables.forEach { table ->
                table.rows.forEach { row ->
                    sb.appendLine(row.tableCells.joinToString("\t") { it.text })
                }
            }
            doc.close()
            sb.toString()
        } catch (e: Exception) {
            "DOCX extraction failed: ${e.message}"
        }
    }

    private fun extractExcelText(file: File): String {
        return try {
            val workbook = XSSFWorkbook(FileInputStream(file))
            val sb = StringBuilder()
            workbook.forEach { sheet ->
                sb.appendLine("=== Sheet: ${sheet.sheetName} ===")
                // lastCellNum is one past the last cell index, or negative for an empty row, which
                // gives an empty range and a blank line.
                sheet.forEach { row ->
                    val cells = (0 until row.lastCellNum).map { cellIdx ->
                        row.getCell(cellIdx)?.toString() ?: ""
                    }
                    sb.appendLine(cells.joinToString("\t"))
                }
                sb.appendLine()
            }
            workbook.close()
            sb.toString()
        } catch (e: Exception) {
            "XLSX extraction failed: ${e.message}"
        }
    }

    private fun extractPowerPointText(file: File): String {
        return try {
            val ppt = XMLSlideShow(FileInputStream(file))
            val sb = StringBuilder()
            // Slide headers are numbered from 1.
            ppt.slides.forEachIndexed { index, slide ->
                sb.appendLine("=== Slide ${index + 1} ===")
                slide.shapes.forEach { shape ->
                    if (shape is XSLFTextShape) {
                        sb.appendLine(shape.text)
                    }
                }
                sb.appendLine()
            }
            ppt.close()
            sb.toString()
        } catch (e: Exception) {
            "PPTX extraction failed: ${e.message}"
        }
    }

    private fun extractHwpText(file: File): String {
        return try {
            TextExtractor.extract(HWPReader.fromFile(file.absolutePath), TextExtractMethod.InsertControlTextBetweenParagraphText)
        } catch (e: Exception) {
            "HWP extraction failed: ${e.message}"
        }
    }

    private fun extractHwpxText(file: File): String {
        return try {
            HwpxTextExtractor.extract(
                HWPXReader.fromFilepath(file.absolutePath),
                HwpxTextExtractMethod.InsertControlTextBetweenParagraphText,
                true,
                TextMarks()
            )
        } catch (e: Exception) {
            "HWPX extraction failed: ${e.message}"
        }
    }

    private fun extractEpubText(file: File): String {
        return try {
            // use closes the stream once the book is read into memory.
            val book = FileInputStream(file).use { EpubReader().readEpub(it) }
            val sb = StringBuilder()
            sb.appendLine("Title: ${book.title}")
            // Spine references are read in order, which is the reading order EPUB defines.
            book.spine.spineReferences.forEach { ref ->
                val content = ref.resource.data.toString(Charsets.UTF_8)
                // Tags become spaces, then whitespace runs collapse: "<p>Hi</p><p>there</p>"
                // becomes "Hi there". Character entities are left as written.
                val text = content.replace(Regex("<[^>]+>"), " ")
                    .replace(Regex("\\s+"), " ").trim()
                // Resources with no visible text add no line.
                if (text.isNotBlank()) sb.appendLine(text)
            }
            sb.toString()
        } catch (e: Exception) {
            "EPUB extraction failed: ${e.message}"
        }
    }

    /**
     * These extensions reach the set only after the parser cases, and such files are read whole as
     * UTF-8.
     */
    private val plainTextExtensions = setOf(
        "txt", "md", "csv", "json", "xml", "yaml", "yml", "log",
        "html", "css", "js", "ts", "py", "kt", "java", "sql",
        "sh", "c", "cpp", "h", "go", "rs", "rb", "php", "swift",
        "r", "toml", "ini", "cfg", "conf"
    )
}
