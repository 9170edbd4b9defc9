/*
 * Reads image pages from a zip archive on disk, keeping entries sorted by name and, when filters
 * are given, only names containing a filter (case-insensitively). The entry list is read once at
 * construction, and each load opens the archive again. setRange should precede loadWindow or
 * loadAround, since both read currentIndex and rangeSize, which start at 0. loadWindow returns a
 * new list with one window filled and advances the position. loadAround updates the shared
 * extractedFilesList in place.
 */
package app.images

import android.util.Log
import java.io.File
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.math.max
import kotlin.math.min

class ZipPageLoader @Throws(ZipException::class) constructor(private val filePath:String, private val filters:List<String>?) {

    private val zipFile = File(filePath)
    private val entries = ZipFile(zipFile).use { zipFile ->
        if (filters == null || filters.isEmpty()){
            return@use zipFile.entries().asSequence().toList().sortedBy { it.name }
        }
        // With filters ["jpg"], "01.JPG" is kept and "info.txt" dropped. Sorting is plain string
        // order, so "10.jpg" precedes "2.jpg".
        return@use zipFile.entries().asSequence().toList().filter { entry -> filters.any { filter -> entry.name.contains(filter, ignoreCase = true) } }.sortedBy { it.name }
    }

    val entryCount: Int
        get() = entries.size

    lateinit var extractedFilesList: MutableList<ByteArray?>


    init {
    // There is one null slot per entry, so slot indices match entry indices.
    extractedFilesList = MutableList(entries.size) { null }
    }

    /**
     * Returns the entry name without release tags and brackets.
     */
    fun getCleanName(index: Int):String{
        // Removes a fixed set of case-sensitive tag substrings and every bracket and parenthesis
        // character; any folder path and extension remain.
        return this.entries[index].name.replace("PageRipper","").replace("Yen Press", "")

            .replace("Seven Seas", "")
            .replace("[Scanlord]","")
            .replace("Digital","")
            .replace("Scanlord","")
            .replace("Jnovel Club","")
            .replace("Stick","")
            .replace("UploaderKun","")
            .replace("Yen Press", "")
            .replace("One Peace Books", "")
            .replace("danke","")
            .replace("empire","")
            .replace("[","")
            .replace("]","")
            .replace("(","")
            .replace(")","")

    }

    /**
     * Used to keep track of the current index of pages being loaded.
     */
    private var currentIndex = 0

    /**
     * Used to keep track of the amount of files to load.
     */
    private var rangeSize = 0

    /**
     * Used to specify the page range to load.
     */
    fun setRange(index: Int?, rangeSize: Int?) {
        this.currentIndex = index!!
        this.rangeSize = rangeSize!!
        validateRange()
    }

    private fun validateRange() {
        // Only upper bounds are checked, so currentIndex equal to entries.size passes.
        if (entries.size < rangeSize || entries.size < currentIndex) {
            throw Exception("out of range error, there are ${entries.size} files, your currentIndex is $currentIndex and your range is $rangeSize")
        }
    }

    fun loadWindow(): MutableList<ByteArray?>? {
        val extractedFilesArray = MutableList<ByteArray?>(entries.size) { null }
        // With 20 entries, currentIndex 5 and rangeSize 3, start is 2 and end is 8, so indices 2
        // to 7 are read.
        val start = max(0, currentIndex - rangeSize)

        val end = min(extractedFilesArray.size, currentIndex + rangeSize)

        val loadList = entries.drop(start).take(end - start)

        try {
            ZipFile(zipFile).use { zipFile ->
                loadList.forEachIndexed { index, zipEntry ->

                    zipFile.getInputStream(zipEntry).use { inputStream ->
                        extractedFilesArray[index+start] = inputStream.readBytes()
                    }

                }
            }

        } catch (e: Exception) {

            // On any read failure, partial results are discarded and currentIndex stays unchanged.
            return null
        }
        // Advancing by rangeSize moves the next window forward, for example from 5 to 8.
        currentIndex += rangeSize


        return extractedFilesArray



    }

    /**
     * Loads the pages around [index] into [extractedFilesList] and frees all others.
     */
    fun loadAround(index: Int) {
        val start = max(0, index - rangeSize)
        // The window reaches rangeSize behind and twice rangeSize ahead. With index 10 and
        // rangeSize 3, positions 7 to 15 are kept.
        val end = min(entries.size, index + rangeSize*2)

        // An exception ends the loop, and slots already processed keep their changes.
        try {
            ZipFile(zipFile).use {
                    for (position in extractedFilesList.indices) {
                        if ( (start..<end).contains(position)){
                            // Slots already holding bytes are not read again.
                            if (extractedFilesList[position] == null) {
                                it.getInputStream(entries[position]).use { inputstream ->
                                    extractedFilesList[position] = inputstream.readBytes()
                                }
                            }
                       }else extractedFilesList[position] = null

                    }


                }
            }




        catch (e: Exception) {


        }
        Log.d("loadRangeIndex","loadRangeIndex $index")
        Log.d("extractedFilesList",extractedFilesList.toString())


    }


}
