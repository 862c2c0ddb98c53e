/*
 * Moves student and score data between the app and .xlsx workbooks using Apache POI. Reading opens
 * a file path or stream, finds the id, name and gender columns on the first sheet's header row,
 * and turns each later row into an ExcelStudent inside a StudentExcelResult, which carries an
 * error flag and a string resource id for the message. Writing builds a one-sheet workbook with
 * the class name, the searched time range, a bold title row and one row per LeaderboardScore. It
 * then saves the workbook under a name built from the class name and the current time. Failures
 * are logged to both Log and LogManager and reported through the return value rather than thrown.
 */
package com.obnerio.pick.utilities

import android.content.Context
import android.util.Log
import com.obnerio.pick.R
import com.obnerio.pick.model.LeaderboardScore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object ExcelHelper {
    /**
     * Characters swapped for '_' when the class name becomes part of the export file name.
     */
    private val ILLEGAL_CHARACTERS = charArrayOf('/', '\n', '\r', '\t', '`', '?', '*', '\\', '<', '>', '|', '\"', ':')

    /**
     * Opens the file and hands the stream to the stream overload, which catches its own parsing
     * errors. This catch therefore only sees failures to open the path, such as a missing file,
     * and reports them as no content.
     */
    internal fun readStudentExcelFile(excelPath: String, context: Context): StudentExcelResult {
        return try {
            val stream = FileInputStream(excelPath)
            readStudentExcelFile(stream, context)
        } catch (ex : Exception) {
            Log.e("ExcelHelper", "Failed to read excel due to $ex")
            LogManager.log("Failed to read excel due to $ex", context)
            StudentExcelResult(emptyArray(), true, R.string.fail_no_excel_content)
        }
    }
    
    /**
     * Parses the first sheet. Each title is matched in Chinese or case-insensitively in English,
     * such as "ID", "Name" or "GENDER". A sheet with no rows past the header gives
     * fail_no_excel_content, and a missing title gives fail_bad_excel_format. Any exception gives
     * fail_not_excel; otherwise the students come back with the error flag false and message 0.
     */
    internal fun readStudentExcelFile(inputStream: InputStream, context: Context): StudentExcelResult {
        try {
            val book = XSSFWorkbook(inputStream)
            val sheet = book.getSheetAt(0)
            // Rows come from the sheet's iterator, so rows that were never created are not in the
            // list, and the first listed row is taken as the header.
            val rows = sheet.toMutableList()

            // Process
            if (rows.size <= 1) {
                // An empty sheet, or one holding only the header row.
                return StudentExcelResult(emptyArray(), true, R.string.fail_no_excel_content)
            }

            // Find columns by each title cell's own column index, since blank cells are not walked
            val idFinder = rows.first().firstOrNull { it.stringCellValue == "學號" || it.stringCellValue == "座號" || it.stringCellValue.toLowerCase() == "id" }?.columnIndex ?: -1
            val nameFinder = rows.first().firstOrNull { it.stringCellValue == "姓名" || it.stringCellValue.toLowerCase() == "name" }?.columnIndex ?: -1
            val genderFinder = rows.first().firstOrNull { it.stringCellValue == "性別" || it.stringCellValue.toLowerCase() == "gender" }?.columnIndex ?: -1

            // A header cell that is not text makes stringCellValue throw during the lookups above,
            // which ends in the fail_not_excel result instead of this one.
            if (idFinder == -1 || nameFinder == -1 || genderFinder == -1) {
                return StudentExcelResult(emptyArray(), true, R.string.fail_bad_excel_format)
            }

            // Loop and add students
            val students = mutableListOf<ExcelStudent>()
            // Rows are read in sheet order and ids are not checked for duplicates, so two rows
            // with the same id both become students.
            rows.drop(1).forEach {
                val id = it.getCell(idFinder)
                val name = it.getCell(nameFinder)
                val gender = it.getCell(genderFinder)

                // A row without an id or name cell is left out without any error. A missing gender
                // cell reads as empty text.
                if (id != null && name != null) {
                    // In most cases, id is a string
                    // However there is a chance that id is a number
                    // To aviod crash, handle that case
                    if (id.cellType == CellType.NUMERIC.code) { // Id is a number
                        // Use the cell's shown text to prevent exception, so 12 is stored as "12"
                        val idString = DataFormatter().formatCellValue(id)
                        // A name or gender cell that is not text makes stringCellValue throw. That
                        // aborts the whole read with fail_not_excel rather than skipping the row.
                        students.add(ExcelStudent(idString, name.stringCellValue, gender?.stringCellValue ?: ""))
                    }
                    else { // Id is a string
                        students.add(ExcelStudent(id.stringCellValue, name.stringCellValue, gender?.stringCellValue ?: ""))
                    }
                }
            }
            // Message 0 means no error text. The array can still be empty if every data row lacked
            // an id or name cell.
            return StudentExcelResult(students.toTypedArray(), false, 0)
        } catch (ex : Exception) {
            Log.e("ExcelHelper", "Failed to read excel due to $ex")
            LogManager.log("Failed to read excel due to $ex", context)
        }
        return StudentExcelResult(emptyArray(), true, R.string.fail_not_excel)
    }

    // Export excel file to a given path
    internal fun exportExcel(excelPath : String, className : String, isAllTime : Boolean, startTimeString : String, endTimeString : String, scoreList : Array<LeaderboardScore>, context: Context) : Boolean{
        // Sheet layout: row 0 holds the class name, rows 1 to 2 the time range, row 3 the titles,
        // and rows 4 onward one score each. With isAllTime only row 1 is written, row 2 stays
        // empty, and the start and end strings are ignored.
        try {
            val book = XSSFWorkbook()
            val sheet = book.createSheet(context.getString(R.string.sheetName))

            // Class name
            val classNameRow = sheet.createRow(0)
            val classNameCell = classNameRow.createCell(0) // Create a single cell on the first row
            classNameCell.setCellType(CellType.STRING)
            classNameCell.setCellValue(className)

            if (isAllTime) {
                // Search info
                val searchInfo = sheet.createRow(1)
                val timeRowTitle = searchInfo.createCell(0)
                timeRowTitle.setCellType(CellType.STRING)
                timeRowTitle.setCellValue(context.getString(R.string.searchTime))
                val timeRowContent = searchInfo.createCell(1)
                timeRowContent.setCellType(CellType.STRING)
                timeRowContent.setCellValue(context.getString(R.string.allTime))
            }
            else {
                // Search info
                val searchInfoStart = sheet.createRow(1)
                val timeRowTitleStart = searchInfoStart.createCell(0)
                timeRowTitleStart.setCellType(CellType.STRING)
                timeRowTitleStart.setCellValue(context.getString(R.string.from))
                val timeRowContentStart = searchInfoStart.createCell(1)
                timeRowContentStart.setCellType(CellType.STRING)
                timeRowContentStart.setCellValue(startTimeString)

                // Search info
                val searchInfoEnd = sheet.createRow(2)
                val timeRowTitleEnd = searchInfoEnd.createCell(0)
                timeRowTitleEnd.setCellType(CellType.STRING)
                timeRowTitleEnd.setCellValue(context.getString(R.string.to))
                val timeRowContentEnd = searchInfoEnd.createCell(1)
                timeRowContentEnd.setCellType(CellType.STRING)
                timeRowContentEnd.setCellValue(endTimeString)
            }


            // Table title
            val titleRow = sheet.createRow(3)
            // The titles share a style with a font of their own, so bold stays off the data cells.
            val titleStyle = book.createCellStyle()
            // createFont gives a font used only by this style, so setting bold through any one
            // title cell's style affects all six titles at once.
            titleStyle.setFont(book.createFont())
            val nameTitle = titleRow.createCell(0)
            nameTitle.setCellType(CellType.STRING)
            nameTitle.setCellValue(context.getString(R.string.studentName))
            nameTitle.cellStyle = titleStyle
            nameTitle.cellStyle.font.bold = true

            val idTitle = titleRow.createCell(1)
            idTitle.setCellType(CellType.STRING)
            idTitle.setCellValue(context.getString(R.string.studentId))
            idTitle.cellStyle = titleStyle
            idTitle.cellStyle.font.bold = true

            val genderTitle = titleRow.createCell(2)
            genderTitle.setCellType(CellType.STRING)
            genderTitle.setCellValue(context.getString(R.string.gender))
            genderTitle.cellStyle = titleStyle
            genderTitle.cellStyle.font.bold = true

            val addTitle = titleRow.createCell(3)
            addTitle.setCellType(CellType.NUMERIC)
            addTitle.setCellValue(context.getString(R.string.addScoreHeader))
            addTitle.cellStyle = titleStyle
            addTitle.cellStyle.font.bold = true

            val minusTitle = titleRow.createCell(4)
            minusTitle.setCellType(CellType.NUMERIC)
            minusTitle.setCellValue(context.getString(R.string.minusScoreHeader))
            minusTitle.cellStyle = titleStyle
            minusTitle.cellStyle.font.bold = true

            val totalTitle = titleRow.createCell(5)
            totalTitle.setCellType(CellType.NUMERIC)
            totalTitle.setCellValue(context.getString(R.string.totalScoreHeader))
            totalTitle.cellStyle = titleStyle
            totalTitle.cellStyle.font.bold = true

            // Data starts below the title row. With three scores they fill rows 4, 5 and 6, in the
            // order of scoreList.
            var rowIndex = 4

            scoreList.forEach {
                val currRow = sheet.createRow(rowIndex)

                val nameCell = currRow.createCell(0)
                nameCell.setCellType(CellType.STRING)
                nameCell.setCellValue(it.student.name)
                val idCell = currRow.createCell(1)
                idCell.setCellType(CellType.STRING)
                idCell.setCellValue(it.student.id)
                val genderCell = currRow.createCell(2)
                genderCell.setCellType(CellType.STRING)
                // Gender 0 is written as the male string, and any other value, not only 1, becomes
                // the female string.
                val genderString = context.getString(if (it.student.gender == 0) R.string.male else R.string.female)
                genderCell.setCellValue(genderString)

                val addCell = currRow.createCell(3)
                addCell.setCellType(CellType.NUMERIC)
                // The counts are stored as doubles so the sheet treats them as numbers. The total
                // is written as given and is not computed from add and minus.
                addCell.setCellValue(it.add.toDouble())
                val minusCell = currRow.createCell(4)
                minusCell.setCellType(CellType.NUMERIC)
                minusCell.setCellValue(it.minus.toDouble())
                val totalCell = currRow.createCell(5)
                totalCell.setCellType(CellType.NUMERIC)
                totalCell.setCellValue(it.total.toDouble())

                rowIndex++
            }
            // Class name will be part of the file name

            // May encounter special characters in the name
            var finalizedName = className
            // Each listed character is replaced in the running name, so "3:A/B" becomes "3_A_B". A
            // name with none of them is used unchanged.
            ILLEGAL_CHARACTERS.forEach {
                if (className.contains(it)) {
                    finalizedName = finalizedName.replace(it, '_', true)
                }
            }

            // The timestamp part is 14 digits in the device's default time zone, so exports of one
            // class in different seconds get different files. Two exports in the same second share
            // a path, and the later write replaces the earlier file.
            val filePath = "$excelPath/${finalizedName}_${getDateTimeString(System.currentTimeMillis())}.xlsx"
            // True is returned only after write finishes without an exception; the file is closed
            // either way.
            FileOutputStream(File(filePath)).use { book.write(it) }
            return true
        }
        catch (ex : Exception) {
            Log.e("ExcelHelper", "Failed to export excel due to $ex")
            LogManager.log("Failed to export excel due to $ex", context)
            // Any failure, such as an excelPath directory that cannot be written, is reported only
            // as false.
            return false
        }
    }

    // Construct date and time string
    private fun getDateTimeString(timestamp: Long) : String {
        val pattern = "yyyyMMddHHmmss" // Digits only, no separators, so it is safe in a file name
        val simpleDateFormat = SimpleDateFormat(pattern)
        // SimpleDateFormat.format takes the Long as a Number of epoch milliseconds.
        return simpleDateFormat.format(timestamp)
    }
}
