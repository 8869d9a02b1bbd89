/*
 * MarkerArt keeps three untyped slots, categories, aliases and icons, whose meaning is set by the
 * constructor used, and each method casts them back to the types that constructor stored. Built
 * from a JSON payload, it resolves map marker icons and their colour and bitmap. Built with a
 * kind, it either clips polylines against earlier segments held in a tile grid, or merges tile
 * JSON while caching merged arrays between calls. Other constructors wrap a TypedArray for themed
 * resource lookups, a store and factory for view model retrieval, or emoji metadata for scanning
 * text. The companion object holds the lazily created shared instances.
 */
package cn.zalleno.mapsdk.internal

import android.content.ClipDescription
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Selection
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent

import androidx.emoji2.text.d_2
import androidx.emoji2.text.g_2
import androidx.emoji2.text.o_2
import androidx.emoji2.text.p_2
import androidx.emoji2.text.s_2
import androidx.emoji2.text.v_2
import androidx.emoji2.text.w_2
import androidx.lifecycle.L_2
import androidx.lifecycle.O_2
import androidx.lifecycle.Q_2
import androidx.lifecycle.S
import androidx.lifecycle.U_2
import androidx.lifecycle.V_2

import appres.ResourceLoader
import cn.zalleno.mapsdk.api.ZallenoLatLng
import compat.ContentInfoSource
import app.input.CallbackDispatcher
import drawables.DrawableManager
import emojidata.EmojiMetadataRepo
import emojiprocess.ExclusionMarker
import emojispan.EmojiSpanFactory
import fonts.TypefaceCallback
import graphicscompat.GlyphChecker
import graphicscompat.GlyphSupport
import graphicscompat.TypefaceLoader
import app.map3.AreaCache
import app.navigation4.TaskDispatcher
import app.location.LocationClient
import app.location.LocationRequest
import locationstate.LocationState
import rescompat.FontXmlParser
import rescompat.TypedValues
import viewmodel.EmptyExtras
import viewmodel.InitializerContext
import viewmodel.MutableExtras

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.geojson.FeatureCollection
import org.xmlpull.v1.XmlPullParserException

class MarkerArt : ContentInfoSource {
    /**
     * The three slots have no fixed type; any method called on an instance whose constructor
     * stored something else in a slot fails with a ClassCastException when it casts that slot.
     */
    @JvmField val categories: Any?
    @JvmField val aliases: Any?
    @JvmField var icons: Any? = null

    /** Kind 13 builds the tile merge caches; any other kind builds an empty segment grid. */
    constructor(kind: Int) {
        when (kind) {
            13 -> {
                // In this mode categories holds the payload lists seen per layer name, aliases
                // holds the merged array per layer name, and icons holds the road part cache, all
                // read by mergeTiles.
                categories = HashMap<Any?, Any?>()
                aliases = HashMap<Any?, Any?>()
                icons = Collections.emptyMap<Any?, Any?>()
            }
            else -> {
                // In this mode categories maps a packed tile key to the segments touching that
                // tile, aliases lists every recorded segment, and icons lists only the large
                // segments kept outside the grid.
                categories = HashMap<Any?, Any?>()
                aliases = ArrayList<Any?>()
                icons = ArrayList<Any?>()
            }
        }
    }

    constructor(
        metadataRepo: EmojiMetadataRepo,
        spanFactory: EmojiSpanFactory,
        glyphChecker: g_2,
        excludedSequences: Set<IntArray>,
    ) {
        categories = spanFactory
        aliases = metadataRepo
        icons = glyphChecker
        // aliases must already hold the metadata repository here, because process walks its root
        // node while the constructor is still running.
        if (!excludedSequences.isEmpty()) {
            for (codePoints in excludedSequences) {
                val text = String(codePoints, 0, codePoints.size)
                val marker = ExclusionMarker(text, 1)
                // Each excluded sequence is scanned with a limit of one emoji and replaceAll set,
                // so the marker callback sees the sequence whether or not the paint can draw it.
                process(text, 0, text.length, 1, true, marker)
            }
        }
    }

    constructor(context: Context) {
        val client = LocationClient(context)
        aliases = LinkedHashSet<Any?>()
        categories = client
        // The request is built with a 1000 interval, a 10000 timeout and a 3000 cache age, with
        // cache use and heading turned on, then handed to the client before the callback is
        // attached.
        val request = LocationRequest()
        request.setInterval(1000L)
        request.setTimeout(10000L)
        request.useCache = true
        request.enableHeading = true
        request.setCacheAge(3000L)
        (categories as LocationClient).setOptions(request)
        (categories as LocationClient).setCallback(CallbackDispatcher(6, this))
    }

    /**
     * The TypedArray stored here belongs to this object until recycle is called, and every
     * attribute getter reads it through aliases.
     */
    constructor(context: Context, attributes: TypedArray) {
        categories = context
        aliases = attributes
    }

    constructor(context: Context, locationManager: LocationManager) {
        icons = LocationState()
        categories = context
        aliases = locationManager
    }

    constructor(store: V_2, factory: U_2) : this(store, factory, EmptyExtras.instance)

    /**
     * The two-argument form supplies EmptyExtras.instance as the default creation extras that
     * getViewModel copies for each new model.
     */
    constructor(store: V_2, factory: U_2, defaultCreationExtras: InitializerContext) {
        categories = store
        aliases = factory
        icons = defaultCreationExtras
    }

    constructor(categories: Any?, aliases: Any?, icons: Any?) {
        this.categories = categories
        this.aliases = aliases
        this.icons = icons
    }

    constructor(onChange: Runnable) {
        aliases = CopyOnWriteArrayList<Any?>()
        icons = HashMap<Any?, Any?>()
        categories = onChange
    }

    constructor(id: String, values: HashMap<*, *>, properties: Map<*, *>, items: ArrayList<*>) {
        categories = id
        aliases = values
        icons = properties
    }

    constructor(id: String, list: List<*>, features: FeatureCollection) {
        categories = id
        aliases = ArrayList<Any?>(list)
        icons = features
    }

    /**
     * Missing sections become null, so an empty payload leaves icons null and every icon lookup
     * falls back.
     */
    constructor(payload: JSONObject) {
        categories = payload.optJSONObject("categories")
        aliases = payload.optJSONObject("aliases")
        icons = payload.optJSONObject("icons")
    }

    override fun requestPermission() {}

    /**
     * These getters are only usable on objects built with the three-argument constructor, where
     * categories, aliases and icons hold the content URI, description and link URI.
     */
    override fun getLinkUri(): Uri? = icons as Uri?

    override fun getDescription(): ClipDescription? = aliases as ClipDescription?

    override fun getPlatformInfo(): Any? = null

    override fun getContentUri(): Uri? = categories as Uri?

    fun lookupIcon(section: String?, placeType: String?, category: String?, isPoi: Boolean): String {
        // With no icon table the result is the empty key, which getColor and loadIconBitmap treat
        // as no artwork.
        val iconTable = icons as JSONObject? ?: return ""
        val byCategory = (categories as JSONObject).optJSONObject(section)
        // Both inputs are trimmed of control and space characters and lowercased with the root
        // locale, so " Primary " becomes "primary" before it is used as a key.
        val normalizedPlaceType = placeType?.trim { it <= ' ' }?.lowercase(Locale.ROOT) ?: ""
        var rawKey = byCategory?.optString(normalizedPlaceType) ?: ""
        val normalizedCategory = category?.trim { it <= ' ' }?.lowercase(Locale.ROOT) ?: ""
        // Only non-POI features fall back to the alias table, and an unknown category maps to
        // itself, so "cafe" with no alias is tried directly as an icon key.
        if (rawKey.isEmpty() && !isPoi) {
            rawKey = (aliases as JSONObject).optString(normalizedCategory, normalizedCategory)
        }
        // A key is returned only if the icon table has an entry for it, so callers never get a key
        // that getColor or loadIconBitmap cannot resolve.
        return if (iconTable.has(rawKey)) rawKey else ""
    }

    fun getColor(fallback: Int, icon: String): Int {
        // Each icon entry is a JSON array whose element 0 is a colour string for Color.parseColor
        // and element 1 is Base64 image data; an unknown icon or a missing table returns the
        // fallback colour.
        val entry = (icons as JSONObject?)?.optJSONArray(icon)
        return entry?.optString(0)?.let { Color.parseColor(it) } ?: fallback
    }

    fun loadIconBitmap(icon: String, density: Float): Bitmap? {
        val entry = (icons as JSONObject?)?.optJSONArray(icon) ?: return null
        val encoded = Base64.decode(entry.optString(1), Base64.DEFAULT)
        val source = BitmapFactory.decodeByteArray(encoded, 0, encoded.size) ?: return null
        // The icon is scaled to a square of 28 density-independent pixels, for example 70 by 70
        // pixels at density 2.5, and never below one pixel.
        val size = max(1, Math.round(28f * density))
        val target = Bitmap.createScaledBitmap(source, size, size, true)
        // createScaledBitmap can return the source itself when no scaling is needed, so the source
        // is recycled only when a new bitmap was made.
        if (target !== source) source.recycle()
        // Marking the bitmap with density times 160, such as 400 at density 2.5, keeps the
        // platform from scaling it a second time when drawn.
        target.density = Math.round(density * 160f)
        return target
    }

    /** Returns the runs of the polyline not covered by segments added earlier, and records those runs. */
    fun clipPolyline(points: List<ZallenoLatLng>): ArrayList<List<ZallenoLatLng>> {
        val runs = ArrayList<List<ZallenoLatLng>>()
        // activeRun is not reset between segments, so uncovered pieces of consecutive segments
        // join into one run until a cut closes it.
        var activeRun: MutableList<ZallenoLatLng>? = null
        for (pointIndex in 1 until points.size) {
            val segment = GeoSegment(points[pointIndex - 1], points[pointIndex])
            // Zero-length segments are skipped before any cut handling, so they neither add points
            // nor break the current run.
            if (segment.squaredLength == 0.0) continue
            val cuts = ArrayList<DoubleArray>()
            // Large segments are not stored in the grid, so they are tested against every recorded
            // segment; small ones are tested against the large list plus the grid tiles they
            // cover.
            if (segment.isLarge()) {
                (aliases as ArrayList<GeoSegment>).forEach { segment.addCollisionOverlap(it, cuts) }
            } else {
                (icons as ArrayList<GeoSegment>).forEach { segment.addCollisionOverlap(it, cuts) }
                val grid = categories as HashMap<Long, List<GeoSegment>>
                val firstTileX = segment.minCellX
                val firstTileY = segment.minCellY
                for (tileX in firstTileX..segment.maxCellX) {
                    for (tileY in firstTileY..segment.maxCellY) {
                        // A tile key packs tileX into the high 32 bits and tileY into the low 32
                        // bits, so tile (1, -1) becomes 0x1FFFFFFFF and negative rows stay
                        // distinct.
                        grid[(tileX.toLong() shl 32) or (tileY.toLong() and 0xffffffffL)].orEmpty().forEach { other ->
                            // Test each pair only in the first tile both segments share.
                            if (tileX == max(firstTileX, other.minCellX) && tileY == max(firstTileY, other.minCellY)) {
                                segment.addCollisionOverlap(other, cuts)
                            }
                        }
                    }
                }
            }
            // Cuts are parameter pairs along the segment, sorted by start; for cuts [0.2, 0.4] and
            // [0.3, 0.6] the loop keeps 0 to 0.2, skips the overlap, and leaves the cursor at 0.6.
            cuts.sortBy { it[0] }
            var cursor = 0.0
            for ((start, end) in cuts) {
                // A cut ending at or before the cursor, within the 1e-9 tolerance, is already
                // covered by an earlier cut and changes nothing.
                if (end <= cursor + 1e-9) continue
                // A gap before this cut is kept: its end point is added to the run and the piece
                // is recorded, so later segments, even from this same polyline, are clipped
                // against it.
                if (start > cursor + 1e-9) {
                    if (activeRun == null) {
                        activeRun = mutableListOf(segment.pointAt(cursor))
                        runs += activeRun
                    }
                    activeRun.add(segment.pointAt(start))
                    // The original segment object is reused when the kept piece covers the whole
                    // segment, which avoids recomputing its points.
                    val clipped = if (cursor == 0.0 && start == 1.0) segment else GeoSegment(segment.pointAt(cursor), segment.pointAt(start))
                    addSegment(clipped)
                }
                cursor = end
                // Any cut closes the current run, so the next kept piece starts a new list in the
                // result.
                activeRun = null
            }
            // Continuing the example, the cursor at 0.6 leaves 0.6 to 1.0 uncovered, which opens a
            // second run ending at the segment's end point and stays open for the next segment.
            if (cursor < 0.999999999) {
                if (activeRun == null) {
                    activeRun = mutableListOf(segment.pointAt(cursor))
                    runs += activeRun
                }
                activeRun.add(segment.pointAt(1.0))
                val clipped = if (cursor == 0.0) segment else GeoSegment(segment.pointAt(cursor), segment.pointAt(1.0))
                addSegment(clipped)
            }
        }
        return runs
    }

    fun addSegment(segment: GeoSegment) {
        (aliases as ArrayList<GeoSegment>).add(segment)
        // Large segments go only to the separate list and skip the grid, which keeps them from
        // being copied into a large number of tiles.
        if (segment.isLarge()) {
            (icons as ArrayList<GeoSegment>).add(segment)
            return
        }
        val grid = categories as HashMap<Long, MutableList<GeoSegment>>
        for (tileX in segment.minCellX..segment.maxCellX) {
            for (tileY in segment.minCellY..segment.maxCellY) {
                // A small segment is added to every tile in its cell range, which is why
                // clipPolyline needs the first-shared-tile check to avoid testing a pair twice.
                grid.getOrPut((tileX.toLong() shl 32) or (tileY.toLong() and 0xffffffffL)) { ArrayList() }.add(segment)
            }
        }
    }

    /**
     * Existing models are found under the given key in the store; a stored model of another class
     * is replaced rather than returned.
     */
    fun getViewModel(modelClass: Class<*>, key: String): Q_2 {
        val store = categories as V_2
        val models = store.a
        val existing = models.get(key) as Q_2?
        val isInstance = modelClass.isInstance(existing)
        val factory = aliases as U_2
        // When the factory is an O_2 with non-null e, L_2.a is called on the existing model with
        // its f and e before returning it.
        if (isInstance) {
            val requeryFactory = factory as? O_2
            if (requeryFactory != null) {
                val lifecycle = requeryFactory.e
                if (lifecycle != null) {
                    val registry = requeryFactory.f
                    L_2.a(existing, registry, lifecycle)
                }
            }
            return existing as Q_2
        }
        // The new model's extras are a copy of the default extras with the key added under S.c, so
        // the defaults stored at construction are not changed.
        val extras = MutableExtras(icons as InitializerContext)
        extras.values.put(S.c, key)
        // An AbstractMethodError, raised when the factory's class lacks the two-argument create
        // method, makes this fall back to the one-argument form.
        val viewModel = try {
            factory.E(modelClass, extras) as Q_2
        } catch (error: AbstractMethodError) {
            factory.e(modelClass) as Q_2
        }
        // If another model was stored under the key, it is replaced and its b() is called after
        // the new one is in place.
        val previous = models.put(key, viewModel) as Q_2?
        previous?.b()
        return viewModel
    }

    /**
     * A referenced resource is resolved through ResourceLoader with the stored context, and the
     * TypedArray's own value is used when there is no resource or the loader returns null.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val attributes = aliases as TypedArray
        if (attributes.hasValue(index)) {
            val resourceId = attributes.getResourceId(index, 0)
            if (resourceId != 0) {
                val list = ResourceLoader.loadColorStateList(categories as Context, resourceId)
                if (list != null) return list
            }
        }
        return attributes.getColorStateList(index)
    }

    /**
     * Unlike getColorStateList, a loader result for a resource reference is returned even when
     * null, without trying the TypedArray.
     */
    fun getDrawable(index: Int): Drawable? {
        val attributes = aliases as TypedArray
        if (attributes.hasValue(index)) {
            val resourceId = attributes.getResourceId(index, 0)
            if (resourceId != 0) {
                return ResourceLoader.loadDrawable(categories as Context, resourceId)
            }
        }
        return attributes.getDrawable(index)
    }

    /**
     * Only resource references are resolved, under a lock on the shared DrawableManager; inline
     * values and missing attributes give null.
     */
    fun getDrawableIfKnown(index: Int): Drawable? {
        if ((aliases as TypedArray).hasValue(index)) {
            val resourceId = (aliases as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = categories as Context
                return synchronized(manager) {
                    manager.resourceManager.getDrawable(context, resourceId, true)
                }
            }
        }
        return null
    }

    /**
     * The typeface is returned directly on a cache hit or file load, and the callback is also
     * notified on the main looper; a zero resource id or a restricted context returns null without
     * calling the callback.
     */
    fun getFont(index: Int, style: Int, callback: TypefaceCallback): Typeface? {
        val resourceId = (aliases as TypedArray).getResourceId(index, 0)
        var typeface: Typeface? = null
        if (resourceId == 0) return null
        // icons holds one TypedValue that is reused by every getFont call on this object.
        if ((icons as TypedValue?) == null) icons = TypedValue()
        val value = icons as TypedValue
        val typedValueCache = TypedValues.cache
        val context = categories as Context
        if (!context.isRestricted) {
            val resources = context.resources
            resources.getValue(resourceId, value, true)
            val string = value.string
                ?: throw Resources.NotFoundException(
                    "Resource \"" + resources.getResourceName(resourceId) + "\" (" +
                        Integer.toHexString(resourceId) + ") is not a Font: " + value
                )
            val path = string.toString()
            // Only paths under "res/" are loaded; any other path reports failure and the method
            // returns null.
            if (!path.startsWith("res/")) {
                callback.onFailed()
            } else {
                val assetCookie = value.assetCookie
                val cache = TypefaceLoader.cache
                // The cache key combines resources, resource id, path, asset cookie and style, so
                // the same font file in a different style is loaded separately.
                val cached = cache.get(TypefaceLoader.cacheKey(resources, resourceId, path, assetCookie, style)) as Typeface?
                if (cached != null) {
                    Handler(Looper.getMainLooper()).post(TaskDispatcher(callback, 12, cached))
                    typeface = cached
                } else {
                    var message = "Failed to read xml resource "
                    val error: Exception = try {
                        // An XML path is a font family: a missing font-family tag fails with null,
                        // otherwise TypefaceLoader.createFromFamily takes over both the result and
                        // the callback.
                        if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                            val entry = FontXmlParser.parse(resources.getXml(resourceId), resources)
                            if (entry == null) {
                                Log.e("ResourcesCompat", "Failed to find font-family tag")
                                callback.onFailed()
                                return typeface
                            }
                            return TypefaceLoader.createFromFamily(context, entry, resources, resourceId, path, value.assetCookie, style, callback)
                        }
                        val fileCookie = value.assetCookie
                        // A font file result is cached only when non-null, and the callback gets
                        // either the posted typeface or onFailed.
                        typeface = TypefaceLoader.impl.createFromFontFile(context, resources, resourceId, path, style)
                        if (typeface != null) {
                            cache.put(TypefaceLoader.cacheKey(resources, resourceId, path, fileCookie, style), typeface)
                        }
                        if (typeface != null) {
                            Handler(Looper.getMainLooper()).post(TaskDispatcher(callback, 12, typeface))
                        } else {
                            callback.onFailed()
                        }
                        return typeface
                    } catch (parseError: XmlPullParserException) {
                        message = "Failed to parse xml resource "
                        parseError
                    } catch (readError: IOException) {
                        readError
                    }
                    Log.e("ResourcesCompat", message + path, error)
                    callback.onFailed()
                    typeface = null
                }
            }
        }
        return typeface
    }

    /** Checks, once per metadata entry, whether the paint can already draw the sequence. */
    fun hasGlyph(sequence: CharSequence, start: Int, end: Int, metadata: v_2): Boolean {
        // The low two bits of metadata.c cache the answer: 0 means unchecked, 2 means drawable and
        // 1 means not drawable, while the bit with value 4 is preserved across the update.
        if ((metadata.c and 3) == 0) {
            val glyphChecker = icons as g_2
            val table = metadata.c()
            val offset = table.offset(8)
            if (offset != 0) {
                (table.buffer as ByteBuffer).getShort(offset + table.position)
            }
            val defaultChecker = glyphChecker as d_2
            val builders = d_2.b
            // The builder stored in d_2.b is created once, then reset to length zero and refilled
            // with the chars from start to end on each check.
            if (builders.get() == null) builders.set(StringBuilder())
            val builder = builders.get() as StringBuilder
            builder.setLength(0)
            for (charIndex in start until end) {
                builder.append(sequence[charIndex])
            }
            val paint = defaultChecker.a
            val text = builder.toString()
            val level = GlyphSupport.level
            val supported = GlyphChecker.hasGlyph(paint, text)
            val exclusionFlag = metadata.c and 4
            metadata.c = if (supported) exclusionFlag or 2 else exclusionFlag or 1
        }
        return (metadata.c and 3) == 2
    }

    @Throws(JSONException::class)
    fun mergeTiles(tiles: ArrayList<JSONObject>, includeStableData: Boolean, previousAreaVersion: Long): JSONObject {
        // Metadata fields are copied from every tile in order, so the last tile that has a field
        // decides its value.
        val merged = JSONObject()
        for (tile in tiles) {
            for (name in listOf("datasetVersion", "generatedAt", "categoryCatalog", "attributions")) {
                if (tile.has(name)) merged.put(name, tile.get(name))
            }
        }
        // Without stable data the area version is -1 and areas are skipped; with it, a previous
        // version of 4 and tiles at 3 and 5 give 5.
        var areaVersion = if (includeStableData) previousAreaVersion else -1L
        if (includeStableData) {
            for (tile in tiles) {
                areaVersion = max(areaVersion, tile.optLong("areaVersion", -1L))
            }
        }
        val cacheable = listOf("roads", "buildings", "pois", "waters", "areas")
        var areasTruncated = false
        for (name in cacheable) {
            val availablePayloads = ArrayList<JSONArray>()
            // Roads and waters are always gathered, but buildings, POIs and areas only with stable
            // data, so otherwise those layers merge to empty arrays.
            if (includeStableData || name == "roads" || name == "waters") {
                for (payload in tiles) {
                    if (name == "areas") {
                        // Only tiles whose areaVersion equals the chosen maximum contribute areas
                        // and the truncation flag.
                        if (payload.optLong("areaVersion", -1L) != areaVersion) continue
                        areasTruncated = areasTruncated || payload.optBoolean("areasTruncated")
                    }
                    val array = payload.optJSONArray(name)
                    if (array != null && array.length() > 0) availablePayloads.add(array)
                }
            }
            val previousPayloads = categories as HashMap<String, Any?>
            val mergedArrays = aliases as HashMap<String, JSONArray>
            // The payload list is compared with the one kept from the previous call; when it is
            // equal, the merged array cached in aliases is reused without rebuilding.
            if (availablePayloads != previousPayloads[name]) {
                val byId = linkedMapOf<String, JSONObject>()
                if (name == "roads") {
                    // Each display part becomes its own road entry with the parent's ID and attributes.
                    val roadPartCache = IdentityHashMap<JSONArray, Map<String, JSONObject>>()
                    for (payload in availablePayloads) {
                        // Expanded parts are taken from the previous call's cache when the payload
                        // array is already a key there, and built otherwise.
                        val expandedParts = (icons as Map<JSONArray, Map<String, JSONObject>>)[payload] ?: buildMap {
                            for (parentIndex in 0 until payload.length()) {
                                val parent = payload.getJSONObject(parentIndex)
                                val parts = parent.optJSONArray("displayParts")
                                    ?: JSONArray().put(parent.getJSONArray("points"))
                                for (partIndex in 0 until parts.length()) {
                                    val points = parts.getJSONArray(partIndex)
                                    // A part key joins the parent ID with the part's points text,
                                    // so a road with ID 7 and two display parts yields two
                                    // entries, each copying the parent's attributes except points
                                    // and displayParts.
                                    val key = "${parent.get("id")}:${points}"
                                    if (key !in this) {
                                        val part = JSONObject()
                                        for (attribute in parent.keys()) {
                                            if (attribute != "points" && attribute != "displayParts") {
                                                part.put(attribute, AreaCache.deepCopy(parent.get(attribute)))
                                            }
                                        }
                                        part.put("points", AreaCache.deepCopy(points))
                                        put(key, part)
                                    }
                                }
                            }
                        }
                        // The new cache holds only this call's payloads and replaces icons
                        // afterwards, so expansions of payloads no longer present are dropped.
                        roadPartCache[payload] = expandedParts
                        expandedParts.forEach { (key, part) -> byId.putIfAbsent(key, part) }
                    }
                    icons = roadPartCache
                } else {
                    for (payload in availablePayloads) {
                        if (payload != null) for (objectIndex in 0 until payload.length()) {
                            val object_ = payload.getJSONObject(objectIndex)
                            // Objects are keyed by ID text, so a later payload's object replaces
                            // an earlier one while keeping its first position in the linked map;
                            // roads instead keep the first part seen.
                            byId[object_.get("id").toString()] = object_
                        }
                    }
                }
                // The merged array and the payload list it came from are saved together so the
                // next call can skip unchanged layers.
                mergedArrays[name] = JSONArray(byId.values)
                previousPayloads[name] = availablePayloads
            }
            merged.put(name, mergedArrays[name])
        }
        // Area fields are written only when an area version was chosen, and truncated is always
        // written as false.
        if (areaVersion >= 0L) merged.put("areaVersion", areaVersion).put("areasTruncated", areasTruncated)
        return merged.put("truncated", false)
    }

    /** Walks the emoji trie over the text and reports each matched emoji sequence to the callback. */
    fun process(
        sequence: CharSequence,
        start: Int,
        end: Int,
        maxEmojis: Int,
        replaceAll: Boolean,
        callback: o_2,
    ): Any? {
        // The walk starts at the repository's root node, and the matched node recorded in state.d
        // or state.c gives the metadata passed to hasGlyph and the callback.
        val state = p_2((aliases as EmojiMetadataRepo).rootNode as s_2, false, null)
        var index = start
        var codePoint = Character.codePointAt(sequence, index)
        var emojiCount = 0
        var keepGoing = true
        var currentStart = index
        // The loop stops at end, after maxEmojis reports, or once the callback returns false.
        while (index < end && emojiCount < maxEmojis && keepGoing) {
            val children = state.c.a
            val node = if (children == null) null else children.get(codePoint) as s_2?
            val action: Int
            // Each step picks an action: 1 moves index one code point past currentStart, 2
            // consumes the current code point and keeps the match open, and 3 reports currentStart
            // to index.
            if (state.a != 2) {
                if (node == null) {
                    state.a()
                    action = 1
                } else {
                    state.a = 2
                    state.c = node
                    state.f = 1
                    action = 2
                }
            } else if (node == null) {
                // With a match open and no child node, code point 65039 is consumed as action 2
                // and 65038 gives action 1.
                if (codePoint != 65038) {
                    if (codePoint == 65039) {
                        action = 2
                    } else {
                        val current = state.c
                        if (current.b != null) {
                            // When state.f is 1, state.b() decides between reporting the single
                            // code point and treating it as no match.
                            if (state.f == 1) {
                                if (!state.b()) {
                                    state.a()
                                    action = 1
                                } else {
                                    state.d = state.c
                                    state.a()
                                    action = 3
                                }
                            } else {
                                state.d = current
                                state.a()
                                action = 3
                            }
                        } else {
                            state.a()
                            action = 1
                        }
                    }
                } else {
                    state.a()
                    action = 1
                }
            } else {
                state.c = node
                state.f++
                action = 2
            }
            state.e = codePoint
            if (action != 1) {
                if (action == 2) {
                    index = Character.charCount(codePoint) + index
                    if (index < end) codePoint = Character.codePointAt(sequence, index)
                    continue
                }
                if (action != 3) continue
                // A match is reported only when replaceAll is set or hasGlyph finds the paint
                // cannot draw it; skipped matches do not count toward maxEmojis.
                if (replaceAll || !hasGlyph(sequence, currentStart, index, state.d.b)) {
                    keepGoing = callback.m(sequence, currentStart, index, state.d.b)
                    emojiCount++
                }
            } else {
                // After a failed match, scanning restarts one code point after the match start,
                // not where it failed, so a three code point partial match is retried from its
                // second code point.
                index = Character.charCount(Character.codePointAt(sequence, currentStart)) + currentStart
                if (index < end) codePoint = Character.codePointAt(sequence, index)
            }
            // After a report, index is unchanged, so the code point that ended the match begins
            // the next one.
            currentStart = index
        }
        // A match still open at the end is reported under the same conditions as in the loop, and
        // the callback's return value is not used.
        if (state.a == 2 && state.c.b != null && (state.f > 1 || state.b()) && emojiCount < maxEmojis && keepGoing &&
            (replaceAll || !hasGlyph(sequence, currentStart, index, state.c.b))
        ) {
            callback.m(sequence, currentStart, index, state.c.b)
        }
        // The result comes from the callback's g(), not from this method.
        return callback.g()
    }

    fun recycle() {
        (aliases as TypedArray).recycle()
    }

    companion object {
        @Volatile @JvmField var instance: MarkerArt? = null
        @JvmField var locationTracker: MarkerArt? = null
        @JvmField var defaultInstance: MarkerArt? = null

        /** Deletes a whole emoji span when the cursor touches it on the deleting side or sits inside it. */
        @JvmStatic
        fun handleDeleteKey(editable: Editable, event: KeyEvent, forwardDelete: Boolean): Boolean {
            // Any held modifier key leaves the event unhandled.
            if (!KeyEvent.metaStateHasNoModifiers(event.metaState)) return false
            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // Only a collapsed selection is handled; a range selection falls through to false.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                val spans = editable.getSpans(selectionStart, selectionEnd, w_2::class.java)
                if (spans != null && spans.isNotEmpty()) {
                    for (span in spans) {
                        val spanStart = editable.getSpanStart(span)
                        val spanEnd = editable.getSpanEnd(span)
                        // For a span covering 4 to 6, backspace at 6, forward delete at 4, or
                        // either key at 5 deletes chars 4 to 6, and only the first matching span
                        // is removed.
                        if (forwardDelete && spanStart == selectionStart || !forwardDelete && spanEnd == selectionStart ||
                            selectionStart > spanStart && selectionStart < spanEnd
                        ) {
                            editable.delete(spanStart, spanEnd)
                            return true
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun loadEmbeddedArt(context: Context): MarkerArt {
            // The volatile read lets callers skip the lock once the shared instance exists, and
            // the check is repeated inside the lock so only one thread parses the asset.
            val loaded = instance
            if (loaded != null) return loaded
            synchronized(MarkerArt::class.java) {
                if (instance == null) try {
                    val asset = context.assets.open("map-marker-art.json").bufferedReader().use { it.readText() }
                    instance = MarkerArt(JSONObject(asset))
                } catch (error: Exception) {
                    Log.w("MapMarkers", "Embedded map artwork unavailable", error)
                    // A failed load is cached as an empty instance, so later calls do not retry
                    // and all lookups return their fallbacks.
                    instance = MarkerArt(JSONObject())
                }
                return instance!!
            }
        }

        @JvmStatic
        fun obtainLocationTracker(context: Context): MarkerArt {
            // No lock is taken here; creation is confined to the main thread by this assertion.
            assertMainThread()
            if (locationTracker == null) {
                // The application context is used so the shared tracker does not hold the caller's
                // context.
                locationTracker = MarkerArt(context.applicationContext)
            }
            return locationTracker!!
        }

        @JvmStatic
        fun assertMainThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalStateException("Call on main thread")
            }
        }

        @JvmStatic
        fun obtainStyled(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int, defStyleRes: Int): MarkerArt {
            // The caller owns the result and must call recycle() when done, after which the
            // attribute getters must not be used.
            return MarkerArt(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes))
        }
    }
}
