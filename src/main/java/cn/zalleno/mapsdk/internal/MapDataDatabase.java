/*
 * Persists map roads, POIs, buildings and water features in SQLite, or holds them in memory
 * instead when fromMemory is set. replaceAll swaps in a complete new data set by wiping the tables
 * and inserting every item inside one transaction, and the query methods read each table back
 * ordered by id. Point lists are stored as text: longitude,latitude pairs joined by semicolons,
 * written by encodeLatLngs and read by parseLatLngs. onCreate builds the full schema, onUpgrade
 * migrates older versions, and onOpen makes sure roads has a name_hidden column, recording in
 * nameHiddenSupported whether queryRoads may select it.
 */
package cn.zalleno.mapsdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoWater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class MapDataDatabase extends SQLiteOpenHelper {
    /**
     * Set by onOpen. It is true once roads has a name_hidden column, and stays false for a
     * read-only open of a database that lacks it, in which case queryRoads selects a constant 0
     * instead.
     */
    public boolean nameHiddenSupported;
    /**
     * When true, replaceAll and the query methods use the cached lists below and never touch
     * SQLite.
     */
    public volatile boolean fromMemory;
    /**
     * Written only by replaceAll in memory mode. Queries in that mode copy these lists, so
     * replaceAll must run first, because copying a null list throws NullPointerException.
     */
    public volatile List<ZallenoRoad> cachedRoads;
    public volatile List<ZallenoPoi> cachedPois;
    public volatile List<ZallenoBuilding> cachedBuildings;
    public volatile List<ZallenoWater> cachedWaters;

    public MapDataDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static boolean hasNameHiddenColumn(SQLiteDatabase database) {
        try(var cursor = database.rawQuery("PRAGMA table_info(roads)", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                if ("name_hidden".equals(cursor.getString(nameIndex))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits on ';' and then on ','. A pair without exactly two parts is skipped, so an empty
     * string gives an empty list. Example: "116.5,39.9;121.4,31.2" gives two points with latitudes
     * 39.9 and 31.2, because the first value of each pair is the longitude. A non-numeric part
     * throws NumberFormatException.
     */
    public static ArrayList<ZallenoLatLng> parseLatLngs(String value) {
        ArrayList<ZallenoLatLng> points = new ArrayList<>();
        for (var pair : value.split(";")) {
            var coordinates = pair.split(",");
            if (coordinates.length == 2) {
                points.add(new ZallenoLatLng(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0])));
            }
        }
        return points;
    }

    /**
     * Inverse of parseLatLngs. A ';' goes before every pair except the first, so an empty list
     * gives "" and two points give "lon1,lat1;lon2,lat2" in Double's default text form.
     */
    public static String encodeLatLngs(List<ZallenoLatLng> latLngs) {
        var result = new StringBuilder();
        for (var latLng : latLngs) {
            if (result.length() > 0) {
                result.append(';');
            }
            result.append(latLng.getLongitude()).append(',').append(latLng.getLatitude());
        }
        return result.toString();
    }

    public final void replaceAll(List<ZallenoRoad> roads, List<ZallenoPoi> pois, List<ZallenoBuilding> buildings, List<ZallenoWater> waters) {
        // Memory mode stores unmodifiable copies, so later changes to the caller's lists do not
        // reach the cache.
        if (fromMemory) {
            cachedWaters = Collections.unmodifiableList(new ArrayList<>(waters));
            cachedRoads = Collections.unmodifiableList(new ArrayList<>(roads));
            cachedPois = Collections.unmodifiableList(new ArrayList<>(pois));
            cachedBuildings = Collections.unmodifiableList(new ArrayList<>(buildings));
            return;
        }
        var database = getWritableDatabase();
        // All deletes and inserts share one transaction. Any exception, such as insertOrThrow
        // hitting a duplicate id, skips setTransactionSuccessful, and endTransaction then rolls
        // back, leaving the previous data in place.
        database.beginTransaction();
        try {
            database.delete("roads", null, null);
            database.delete("pois", null, null);
            database.delete("buildings", null, null);
            for (var road : roads) {
                var values = new ContentValues();
                // An id of zero or below is left out so AUTOINCREMENT assigns a fresh one. A
                // positive id is kept, so two items with the same positive id make the insert
                // throw.
                if (road.getId() > 0) {
                    values.put("id", road.getId());
                }
                values.put("navigation_rules", road.getNavigationRulesJson());
                values.put("name", road.getName());
                // name_hidden is always written. getWritableDatabase opens through onOpen, which
                // adds this column to a writable database that lacks it.
                values.put("name_hidden", road.isNameHidden() ? 1 : 0);
                values.put("road_class", road.getRoadClass());
                values.put("one_way", road.isOneWay() ? 1 : 0);
                values.put("isolated", road.isIsolated() ? 1 : 0);
                values.put("speed_kph", road.getSpeedKph());
                values.put("points", encodeLatLngs(road.getPoints()));
                values.put("updated_at", System.currentTimeMillis());
                database.insertOrThrow("roads", null, values);
            }
            for (var poi : pois) {
                var values = new ContentValues();
                if (poi.getId() > 0) {
                    values.put("id", poi.getId());
                }
                // Without a vehicle entrance, the three entrance columns stay NULL, and queryPois
                // reads that back as no entrance.
                if (poi.getVehicleEntrance() != null) {
                    values.put("entrance_latitude", poi.getVehicleEntrance().getLatitude());
                    values.put("entrance_longitude", poi.getVehicleEntrance().getLongitude());
                    values.put("entrance_road_id", poi.getEntranceRoadId());
                }
                values.put("name", poi.getName());
                values.put("category", poi.getCategory());
                values.put("display_settings", new JSONObject(poi.getDisplay()).toString());
                values.put("latitude", poi.getLocation().getLatitude());
                values.put("longitude", poi.getLocation().getLongitude());
                values.put("updated_at", System.currentTimeMillis());
                database.insertOrThrow("pois", null, values);
            }
            for (var building : buildings) {
                var values = new ContentValues();
                if (building.getId() > 0) {
                    values.put("id", building.getId());
                }
                values.put("name", building.getName());
                values.put("building_class", building.getBuildingClass());
                values.put("field_verified", building.isFieldVerified() ? 1 : 0);
                values.put("manually_verified", building.isManuallyVerified() ? 1 : 0);
                values.put("display_settings", new JSONObject(building.getDisplay()).toString());
                // A null level count is stored as SQL NULL, so queryBuildings returns null rather
                // than 0.
                if (building.getLevels() == null) {
                    values.putNull("levels");
                } else {
                    values.put("levels", building.getLevels());
                }
                values.put("points", encodeLatLngs(building.getPoints()));
                values.put("updated_at", System.currentTimeMillis());
                database.insertOrThrow("buildings", null, values);
            }
            // waters is cleared just before its own inserts. Each water id is written as given,
            // with no positive check.
            database.delete("waters", null, null);
            for (var water : waters) {
                var values = new ContentValues();
                values.put("id", water.getId());
                values.put("name", water.getName());
                values.put("type", water.getType());
                values.put("geometry", water.getGeometry());
                values.put("latitude", water.getLabelLatitude());
                values.put("longitude", water.getLabelLongitude());
                if (water.getEntrance() != null) {
                    values.put("entrance_latitude", water.getEntrance().getLatitude());
                    values.put("entrance_longitude", water.getEntrance().getLongitude());
                }
                values.put("display_settings", new JSONObject(water.getDisplay()).toString());
                database.insertOrThrow("waters", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Creates the current schema in one step, including every column the migrations add. On a
     * fresh database only this runs, not onUpgrade.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE roads (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, road_class TEXT NOT NULL, one_way INTEGER NOT NULL, speed_kph REAL NOT NULL, points TEXT NOT NULL, isolated INTEGER NOT NULL DEFAULT 0, navigation_rules TEXT NOT NULL DEFAULT '{}', name_hidden INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE pois (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, category TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, entrance_latitude REAL, entrance_longitude REAL, entrance_road_id INTEGER, display_settings TEXT NOT NULL DEFAULT '{}', updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX pois_name_idx ON pois(name)");
        database.execSQL("CREATE TABLE IF NOT EXISTS waters (id INTEGER PRIMARY KEY, name TEXT, type TEXT, geometry TEXT, latitude REAL, longitude REAL, entrance_latitude REAL, entrance_longitude REAL, display_settings TEXT NOT NULL DEFAULT '{}')");
        database.execSQL("CREATE TABLE IF NOT EXISTS buildings (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, building_class TEXT NOT NULL, levels INTEGER, points TEXT NOT NULL, field_verified INTEGER NOT NULL DEFAULT 0, manually_verified INTEGER NOT NULL DEFAULT 0, display_settings TEXT NOT NULL DEFAULT '{}', updated_at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS survey_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, started_at INTEGER NOT NULL, ended_at INTEGER, status TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS survey_points (id INTEGER PRIMARY KEY AUTOINCREMENT, survey_id INTEGER NOT NULL, sequence_no INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy_m REAL NOT NULL, speed_mps REAL NOT NULL, bearing REAL NOT NULL, recorded_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS survey_points_session_idx ON survey_points(survey_id,sequence_no)");
    }

    /**
     * Each block is keyed on a range of oldVersion rather than applied step by step, so a database
     * from any older version gets every change it lacks. Example: from version 2, buildings is
     * created already holding field_verified, manually_verified and display_settings, so the
     * oldVersion >= 3 guards skip ALTERs that would fail on duplicate columns. waters,
     * pois.display_settings, roads.isolated, navigation_rules and the entrance columns are added
     * too.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A buildings table from versions 3 to 8 lacks manually_verified. Tables from below
        // version 3 get it from the CREATE further down.
        if (oldVersion >= 3 && oldVersion < 9) {
            database.execSQL("ALTER TABLE buildings ADD COLUMN manually_verified INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 8) {
            database.execSQL("CREATE TABLE IF NOT EXISTS waters (id INTEGER PRIMARY KEY, name TEXT, type TEXT, geometry TEXT, latitude REAL, longitude REAL, entrance_latitude REAL, entrance_longitude REAL, display_settings TEXT NOT NULL DEFAULT '{}')");
        }
        if (oldVersion < 7) {
            database.execSQL("ALTER TABLE pois ADD COLUMN display_settings TEXT NOT NULL DEFAULT '{}'");
            if (oldVersion >= 3) {
                database.execSQL("ALTER TABLE buildings ADD COLUMN display_settings TEXT NOT NULL DEFAULT '{}'");
            }
        }
        // Databases below version 2 have no survey tables.
        if (oldVersion < 2) {
            database.execSQL("CREATE TABLE IF NOT EXISTS survey_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, started_at INTEGER NOT NULL, ended_at INTEGER, status TEXT NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS survey_points (id INTEGER PRIMARY KEY AUTOINCREMENT, survey_id INTEGER NOT NULL, sequence_no INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy_m REAL NOT NULL, speed_mps REAL NOT NULL, bearing REAL NOT NULL, recorded_at INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS survey_points_session_idx ON survey_points(survey_id,sequence_no)");
        }
        if (oldVersion < 3) {
            database.execSQL("CREATE TABLE IF NOT EXISTS buildings (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, building_class TEXT NOT NULL, levels INTEGER, points TEXT NOT NULL, field_verified INTEGER NOT NULL DEFAULT 0, manually_verified INTEGER NOT NULL DEFAULT 0, display_settings TEXT NOT NULL DEFAULT '{}', updated_at INTEGER NOT NULL)");
        }
        if (oldVersion >= 3 && oldVersion < 6) {
            database.execSQL("ALTER TABLE buildings ADD COLUMN field_verified INTEGER NOT NULL DEFAULT 0");
        }
        // name_hidden is not handled by any version step here; onOpen adds it.
        if (oldVersion < 4) {
            database.execSQL("ALTER TABLE roads ADD COLUMN isolated INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            database.execSQL("ALTER TABLE roads ADD COLUMN navigation_rules TEXT NOT NULL DEFAULT '{}'");
            database.execSQL("ALTER TABLE pois ADD COLUMN entrance_latitude REAL");
            database.execSQL("ALTER TABLE pois ADD COLUMN entrance_longitude REAL");
            database.execSQL("ALTER TABLE pois ADD COLUMN entrance_road_id INTEGER");
        }
    }

    /**
     * Memory mode returns a fresh mutable copy of the cache. Otherwise columns are read by
     * position, so the indexes must follow the SELECT list: manually_verified is selected last, at
     * index 7, and a NULL levels value becomes null.
     */
    public final ArrayList<ZallenoBuilding> queryBuildings() {
        if (fromMemory) {
            return new ArrayList<>(cachedBuildings);
        }
        var result = new ArrayList<ZallenoBuilding>();
        var database = getReadableDatabase();
        try(var cursor = database.rawQuery("SELECT id,name,building_class,levels,points,field_verified,display_settings,manually_verified FROM buildings ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                result.add(new ZallenoBuilding(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.isNull(3) ? null : cursor.getInt(3), parseLatLngs(cursor.getString(4)), cursor.getInt(5) != 0)
                        .withManuallyVerified(cursor.getInt(7) != 0)
                        .withDisplay(MapUtils.parseCachedDisplaySettings(cursor.getString(6))));
            }
        }
        return result;
    }

    /**
     * A vehicle entrance is set only when both entrance coordinates are non-NULL. A NULL
     * entrance_road_id becomes null independently of that.
     */
    public final ArrayList<ZallenoPoi> queryPois() {
        if (fromMemory) {
            return new ArrayList<>(cachedPois);
        }
        var result = new ArrayList<ZallenoPoi>();
        var database = getReadableDatabase();
        try(var cursor = database.rawQuery("SELECT id,name,category,latitude,longitude,entrance_latitude,entrance_longitude,entrance_road_id,display_settings FROM pois ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                result.add(new ZallenoPoi(cursor.getLong(0), cursor.getString(1), cursor.getString(2), new ZallenoLatLng(cursor.getDouble(3), cursor.getDouble(4)))
                        .withVehicleEntrance(!cursor.isNull(5) && !cursor.isNull(6)
                                ? new ZallenoLatLng(cursor.getDouble(5), cursor.getDouble(6)) : null, cursor.isNull(7) ? null : cursor.getLong(7))
                        .withDisplay(MapUtils.parseCachedDisplaySettings(cursor.getString(8))));
            }
        }
        return result;
    }

    /**
     * When name_hidden is missing, the SELECT puts a literal 0 in its place, which keeps index 8
     * valid and reads every road as not hidden. one_way is true only when stored as exactly 1,
     * while isolated and name_hidden accept any non-zero value.
     */
    public final ArrayList<ZallenoRoad> queryRoads() {
        if (fromMemory) {
            return new ArrayList<>(cachedRoads);
        }
        var result = new ArrayList<ZallenoRoad>();
        var database = getReadableDatabase();
        try(var cursor = database.rawQuery("SELECT id,name,road_class,one_way,speed_kph,points,isolated,navigation_rules,"
                + (nameHiddenSupported ? "name_hidden" : "0") + " FROM roads ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                result.add(new ZallenoRoad(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1, cursor.getDouble(4), parseLatLngs(cursor.getString(5)), cursor.getInt(6) != 0, cursor.getInt(8) != 0)
                        .withNavigationRules(cursor.getString(7)));
            }
        }
        return result;
    }

    /**
     * Runs after onCreate or onUpgrade on each open. A read-only database that lacks the column
     * keeps the flag false. Otherwise the column is added inside a transaction, and a second check
     * skips the ALTER if the column already exists, because adding it twice throws.
     */
    @Override
    public final void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (!(nameHiddenSupported = hasNameHiddenColumn(database)) && !database.isReadOnly()) {
            database.beginTransaction();
            try {
                if (!hasNameHiddenColumn(database)) {
                    database.execSQL("ALTER TABLE roads ADD COLUMN name_hidden INTEGER NOT NULL DEFAULT 0");
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            nameHiddenSupported = true;
        }
    }
}
