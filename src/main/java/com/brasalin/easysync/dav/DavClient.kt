/*
 * Sends WebDAV requests to the server set in Settings and turns its replies into DavEntry values.
 * Every request goes through call, which builds the URL from settings.url plus davPath and a
 * relative path, adds basic auth and an optional Depth header, and returns the response only on a
 * 2xx status. propfind reads the multistatus XML and cuts each href back to a path relative to
 * that same base. Those paths can then go straight back into get, put, delete, mkcol or propfind.
 */
package com.brasalin.easysync.dav

import com.brasalin.easysync.settings.Settings
import okhttp3.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element
import java.io.*
import javax.xml.parsers.DocumentBuilderFactory

/** A remote file or folder; [path] is relative to Settings.url + davPath. */
data class DavEntry(val path: String, val isCollection: Boolean, val etag: String?)

/** WebDAV calls against Settings.url + davPath with basic auth; a failed status throws an IOException. */
class DavClient(private val settings: Settings) {
    private val client = OkHttpClient()
    /**
     * The base URL with no extra path; propfind counts its segments to turn hrefs back into
     * relative paths.
     */
    private val root = url("")

    /**
     * Splits davPath and path on '/' and adds each non-empty piece as its own segment, so doubled
     * or edge slashes vanish; collection adds an empty last segment, which gives a trailing slash.
     * Example: davPath "/sync", path "docs" and collection true give .../sync/docs/.
     */
    private fun url(path: String, collection: Boolean = false): HttpUrl {
        val builder = settings.url.toHttpUrl().newBuilder()
        "${settings.davPath}/$path".split('/').filter { it.isNotEmpty() }.forEach { builder.addPathSegment(it) }
        if (collection) builder.addPathSegment("")
        return builder.build()
    }

    private fun call(method: String, path: String, body: RequestBody? = null, depth: String? = null,
                     collection: Boolean = false): Response {
        val request = Request.Builder().url(url(path, collection)).method(method, body)
            .header("Authorization", Credentials.basic(settings.username, settings.password))
        if (depth != null) request.header("Depth", depth)
        val response = client.newCall(request.build()).execute()
        // A successful response is returned open and the caller must close it; a failed one is
        // closed here, and the IOException names the method, URL, code and message.
        if (response.isSuccessful) return response
        response.close()
        throw IOException("$method ${response.request.url}: ${response.code} ${response.message}")
    }

    /** PROPFIND: the folder [path] itself (Depth 0) or what it holds (Depth 1). */
    fun propfind(path: String, depth: String): List<DavEntry> {
        // A Depth 1 listing asks for the folder with a trailing slash; the whole body is read and
        // the response closed before parsing.
        val xml = call("PROPFIND", path, PROPS.toRequestBody(), depth, depth == "1").use { it.body!!.bytes() }
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val responses = factory.newDocumentBuilder().parse(xml.inputStream()).getElementsByTagNameNS(DAV, "response")
        val base = root.pathSegments.filter { it.isNotEmpty() }.size
        // A response counts as a folder when it holds any DAV:collection element, and a missing
        // getetag gives a null etag. At Depth 1 the server also lists the folder itself, so the
        // final filter drops the entry equal to path without edge slashes.
        return (0 until responses.length).map { responses.item(it) as Element }.map { response ->
            fun text(name: String) = response.getElementsByTagNameNS(DAV, name).item(0)?.textContent
            // Resolving against root accepts an href given as an absolute path or as a full URL; a
            // folder's trailing slash leaves an empty segment, which the filter drops.
            val href = root.resolve(text("href")!!.trim())!!
            DavEntry(
                href.pathSegments.filter { it.isNotEmpty() }.drop(base).joinToString("/"),
                response.getElementsByTagNameNS(DAV, "collection").length > 0,
                text("getetag"),
            )
        }.filter { depth == "0" || it.path != path.trim('/') }
    }

    /**
     * Overwrites target with the body; the caller creates the parent folder first.
     */
    fun get(path: String, target: File) = call("GET", path).use { response ->
        target.outputStream().use { response.body!!.byteStream().copyTo(it) }
    }

    fun put(path: String, source: File) = call("PUT", path, source.asRequestBody()).close()

    fun delete(path: String) = call("DELETE", path).close()

    fun mkcol(path: String) = call("MKCOL", path, collection = true).close()

    private companion object {
        const val DAV = "DAV:"
        // Requests only the two properties DavEntry reads.
        const val PROPS = """<?xml version="1.0"?><propfind xmlns="DAV:"><prop><resourcetype/><getetag/></prop></propfind>"""
    }
}
