/*
 * Tests MapServiceClient against the local replacement server, which startServer brings up before
 * each test. Every call runs through offMain, which submits it to a new single-thread executor,
 * waits for it and rethrows the work's own exception. failure() turns an expected ServiceException
 * into a return value and fails the test if none is thrown. The cases cover replacing a stale
 * token and retrying, a rejected key, the error fields of a bad query, a path refused before
 * sending, and a GCJ-02 round trip.
 */
package app.maps.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.BuildingState;
import app.compat2.MapUtils;
import app.navigation2.RequestHandler;
import app.poi.Poi;
import app.poi.PoiSearch;
import app.poi.SearchResult;
import testsupport.Services;

/** The map service client's calls and error paths against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapServiceClientTest {
    /**
     * Read when the test instance is built, which is before startServer runs.
     */
    private final String base = Services.baseUrl();

    @Before
    public void startServer() throws Exception {
        Services.start();
    }

    private CachedTokenProvider tokens(String key) {
        return new CachedTokenProvider(new HttpTokenProvider(base, key, key, "cn.zalleno.examples", "", ""));
    }

    /** Runs network work off the main thread, as the client requires. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        try {
            // get() blocks until the work finishes, so the test thread sees its result in order.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (ExecutionException e) {
            // The ExecutionException is unwrapped so callers can catch the client's own exception
            // types directly.
            throw (Exception) e.getCause();
        }
    }

    private static ServiceException failure(Callable<?> work) throws Exception {
        try {
            offMain(work);
        } catch (ServiceException e) {
            return e;
        }
        // Reached only if the work succeeded; any exception other than ServiceException has
        // already propagated out of offMain.
        throw new AssertionError("no ServiceException");
    }

    @Test
    public void tokenRejectedWith401IsReplacedAndCallRetried() throws Exception {
        CachedTokenProvider provider = tokens("test-key");
        BuildingState stale = new BuildingState();
        stale.accessToken = "zxt_unknown";
        stale.expiresAt = System.currentTimeMillis() + 600_000;
        // The planted token expires 600000 ms (ten minutes) from now, so the provider treats it as
        // current. The server does not know it, so the client must get a new token and repeat the
        // call for bootstrap to succeed.
        provider.cachedToken = stale;
        MapServiceClient client = new MapServiceClient(base, "town", provider, "zh-CN");
        JSONObject bootstrap = offMain(() -> client.executeRequest("bootstrap", new HashMap<>(), null, new CancelToken()));
        assertEquals("2026.12-1", bootstrap.getString("datasetVersion"));
        assertNotEquals("zxt_unknown", provider.cachedToken.accessToken);
    }

    @Test
    public void unknownKeyFailsWithTokenRejection() throws Exception {
        // A blank key: the failure carries status 2002, code INVALID_KEY and counts as a token
        // rejection.
        MapServiceClient client = new MapServiceClient(base, "town", tokens(" "), "zh-CN");
        ServiceException e = failure(() -> client.executeRequest("bootstrap", new HashMap<>(), null, new CancelToken()));
        assertEquals(2002, e.statusCode);
        assertEquals("INVALID_KEY", e.errorCode);
        assertTrue(e.isTokenRejected());
    }

    @Test
    public void badQueryCarriesServerCodeAndRequestId() throws Exception {
        MapServiceClient client = new MapServiceClient(base, "town", tokens("test-key"), "zh-CN");
        // places/search with no parameters fails with status 2003 and the server's message. Its
        // requestId is 36 characters of hex digits and hyphens, matching the UUID text shape.
        ServiceException e = failure(() -> client.executeRequest("places/search", new HashMap<>(), null, new CancelToken()));
        assertEquals(2003, e.statusCode);
        assertEquals("INVALID_QUERY", e.errorCode);
        assertEquals("keywords or type required", e.getMessage());
        assertTrue(e.requestId, e.requestId.matches("[0-9a-f-]{36}"));
    }

    @Test
    public void unlistedEndpointIsRefusedBeforeSending() throws Exception {
        MapServiceClient client = new MapServiceClient(base, "town", tokens("test-key"), "zh-CN");
        try {
            // A path containing ".." is refused with IllegalArgumentException before any request
            // is made; offMain rethrows it unwrapped.
            offMain(() -> client.executeRequest("places/../tokens", new HashMap<>(), null, new CancelToken()));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Unsupported service path", expected.getMessage());
        }
    }

    @Test
    public void gcj02ClientSendsAndReceivesGcj02() throws Exception {
        MapServiceClient client = new MapServiceClient(base, "town", tokens("test-key"), "zh-CN", GeoCoordSystem.GCJ02);
        PoiSearch search = new PoiSearch(client);
        // The point is converted to GCJ-02 before it goes into the query. The result's location is
        // then expected in the same GCJ-02 values within 1e-6, which checks both the sending and
        // the receiving direction.
        GeoPoint cafe = MapUtils.toGcj02(21.6773, 100.0238);
        // Map.of is immutable, so its entries are copied into a HashMap before being passed on.
        Map<String, String> query = new HashMap<>(Map.of("keywords", "餐饮", "longitude", String.valueOf(cafe.longitude),
                "latitude", String.valueOf(cafe.latitude), "radius", "100"));
        SearchResult result = offMain(() -> (SearchResult) new RequestHandler(search, 10, query).execute(new CancelToken()));
        assertEquals(1, result.items.size());
        Poi poi = (Poi) result.items.get(0);
        assertEquals("北街咖啡馆", poi.name);
        assertEquals(cafe.latitude, poi.location.latitude, 1e-6);
        assertEquals(cafe.longitude, poi.location.longitude, 1e-6);
    }
}
