/*
 * Sends authenticated HTTPS requests to a fixed set of map service endpoints and turns the JSON
 * replies into results or ServiceException codes. executeRequest checks the endpoint and
 * coordinate mode, caches a bearer token with a 30-second refresh margin, and retries once after a
 * 401. It caps response bodies at 8 MiB and passes replies through the LocalRecordStore. execute,
 * executeWithDeadline and submitAsync share one 32-permit semaphore and the activeCalls set, so
 * close() can cancel every registered call. fetchDatasetVersion resolves the publication through a
 * bootstrap request unless setPublication has supplied one; a generation counter stops a late
 * bootstrap reply from overwriting it.
 */
package app.maps.core;

import app.navigation2.TaskRunnable;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.auth.BuildingState;

import cn.zalleno.mapsdk.internal.DeferredUiTask;
import cn.zalleno.mapsdk.internal.LocalRecordStore;

import app.navigation4.OfflineRouteFetcher;
import app.navigation4.TaskDispatcher;

import app.compat2.CompatUtil;
import app.storage.NavInstructions;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapServiceClient implements AutoCloseable {
    public final String baseUrl;
    public final String datasetId;
    public final String language;
    public final TokenProvider tokenProvider;
    public final LocalRecordStore coordinates;

    /**
     * Each pool has a fixed thread count and a bounded queue of 32. With the default abort policy,
     * a submission past that bound throws RejectedExecutionException, which submitAsync turns into
     * "SDK request queue full".
     */
    public final ThreadPoolExecutor asyncExecutor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(32));
    public final ThreadPoolExecutor syncExecutor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(32));
    public final ScheduledThreadPoolExecutor timeoutScheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Caps in-flight calls across all three entry points; tryAcquire makes callers fail at once
     * instead of blocking when all 32 permits are taken.
     */
    public final Semaphore requestPermits = new Semaphore(32);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Set<CancelToken> activeCalls = Collections.newSetFromMap(new ConcurrentHashMap<CancelToken,Boolean>());
    /**
     * bootstrapLock lets only one bootstrap request run at a time; stateLock makes the publication
     * value and its generation change together.
     */
    public final Object bootstrapLock = new Object(), stateLock = new Object();
    public volatile BuildingState cachedToken;
    public volatile String publication;
    public volatile long categoryVersion = -1;
    /**
     * Not volatile, because it is only read and written while holding stateLock.
     */
    public long publicationGeneration;
    public volatile boolean closed;

    public MapServiceClient(String baseUrl, String datasetId, CachedTokenProvider tokenProvider, String language){
        this(baseUrl, datasetId, tokenProvider, language, GeoCoordSystem.WGS84);
    }

    public MapServiceClient(String baseUrl, String datasetId, CachedTokenProvider tokenProvider, String language, GeoCoordSystem coordSystem){
        // Removes cancelled timeout tasks from the scheduler queue at once, instead of leaving
        // them queued until their 30-second delay runs out.
        timeoutScheduler.setRemoveOnCancelPolicy(true);
        coordinates = new LocalRecordStore(coordSystem);
        this.language = NavInstructions.resolveLanguage(language);
        URI uri=URI.create(baseUrl);
        if(!"https".equals(uri.getScheme())) throw new IllegalArgumentException("HTTPS required");
        if(uri.getHost()==null || uri.getUserInfo()!=null || uri.getQuery()!=null || uri.getFragment()!=null) throw new IllegalArgumentException("Invalid service base URL");
        if(datasetId==null || !datasetId.matches("[a-zA-Z0-9_-]{1,64}")) throw new IllegalArgumentException("Invalid dataset ID");
        this.baseUrl = baseUrl.replaceAll("/+$","");
        this.datasetId = datasetId;
        this.tokenProvider = tokenProvider;
    }

    public final void setPublication(String p){
        // A publication must contain at least one non-whitespace code point.
        boolean blank=true;
        // Walks by code point so supplementary characters are tested whole; a null argument leaves
        // blank true.
        if(p!=null) for(int i=0;i<p.length();i+=Character.charCount(p.codePointAt(i))) if(!Character.isWhitespace(p.codePointAt(i))){ blank=false; break; }
        // Testing blank first also covers null, because the short-circuit skips p.length(). The
        // 200 limit counts UTF-16 units.
        if(blank||p.length()>200)throw new IllegalArgumentException("Publication required");
        synchronized(stateLock){
            publication=p;
            // Bumping the generation tells a bootstrap already in flight in fetchDatasetVersion
            // not to replace this explicit value.
            publicationGeneration++;
        }
    }
    public final String cacheKey(){return baseUrl+"|"+datasetId+"|"+language+"|"+coordinates.target;}

    public final JSONObject executeRequest(String endpoint, Map<String,String> query, JSONObject body, CancelToken cancel) throws IOException,ServiceException,JSONException{
        if(Looper.myLooper()==Looper.getMainLooper()) throw new IllegalStateException("Network operation on main thread");
        // Allowed paths are a fixed list plus "places/" ids. The ids can be digits with an
        // optional "building-" or "water-" prefix, "area-" plus a lowercase UUID, or
        // "name:kind:digits". For example, "places/water-42" and "places/abc:poi:7" pass.
        if(endpoint==null || !endpoint.matches("(?:authorization|bootstrap|maps/(?:features|region)|navigation/(driving|traffic|offline-graph)|geocode/(?:regeo|geo)|places/(?:search|suggest)|routes/(?:driving|walking))") && !(endpoint.startsWith("places/") && endpoint.substring(7).matches("(?:(?:building|water)-)?[0-9]+|area-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}|[A-Za-z0-9_-]{1,64}:(?:poi|building|water):[0-9]+"))) throw new IllegalArgumentException("Unsupported service path");
        boolean debugLatency = Log.isLoggable("TavoroMapLatency", Log.DEBUG) && (endpoint.equals("places/search") || endpoint.equals("navigation/driving") || endpoint.equals("routes/walking") || endpoint.equals("bootstrap"));
        // Adds mapSchema=2 to a copy, so the caller's map is never changed.
        if(endpoint.startsWith("places/") || endpoint.equals("geocode/regeo") || (endpoint.equals("maps/region") && "details".equals(query.get("layer")))) {
            Map<String,String> request=new HashMap<String,String>(query);
            request.put("mapSchema","2");
            query=request;
        }
        // GCJ02 mode accepts a smaller set of endpoints; for example, navigation/traffic is
        // rejected and reported as 2003 UNSUPPORTED_COORDINATE_MODE.
        try { if(coordinates.target == GeoCoordSystem.GCJ02 && !endpoint.matches("(?:authorization|bootstrap|maps/(?:features|region)|places/(?:search|suggest|(?:(?:building|water)-)?[0-9]+)|geocode/(?:geo|regeo)|routes/(?:driving|walking)|navigation/driving)")) throw new IllegalArgumentException("This service does not support GCJ02 mode yet");
        } catch(IllegalArgumentException e){ throw new ServiceException(2003,"UNSUPPORTED_COORDINATE_MODE",e.getMessage(),""); }
        final Map<String,String> requestQuery;
        final JSONObject requestBody;
        // Conversion runs once before the retry loop, so both attempts send the same converted
        // query and body.
        try { requestQuery=coordinates.transformParams(query); requestBody=coordinates.toCoordinateSystem(body); }
        catch(IllegalArgumentException | JSONException e){ throw new ServiceException(2003,"INVALID_COORDINATE",e.getMessage(),""); }
        // A second pass happens only after a 401 on the first; every other outcome returns or
        // throws inside the loop.
        for(int attempt=0; attempt<2; attempt++){
            long start=debugLatency ? SystemClock.elapsedRealtime() : 0;
            cancel.throwIfCancelled();
            final BuildingState token;
            // Locks the same monitor as the synchronized invalidateToken, so a refresh and an
            // invalidation cannot interleave. getTokenExpiry returns 0 when the provider's cache
            // has moved on, which forces a refresh here.
            synchronized(this){
                cancel.throwIfCancelled();
                if(cachedToken==null || getTokenExpiry()-System.currentTimeMillis()<30_000) cachedToken=tokenProvider.getToken();
                cancel.throwIfCancelled();
                // Rechecks after a refresh, since the provider may return null or a token that has
                // already expired.
                if(cachedToken==null || cachedToken.expiresAt<=System.currentTimeMillis()) throw new ServiceException(2002,"INVALID_TOKEN","Token provider returned an expired token","");
                token=cachedToken;
            }
            long afterToken=debugLatency ? SystemClock.elapsedRealtime() : 0;
            StringBuilder url=new StringBuilder(JourneySessionFactory.buildServiceUrl(baseUrl, endpoint, datasetId));
            url.append("&language=").append(URLEncoder.encode(language,"UTF-8"));
            // Entries with null values are skipped, and a caller "language" key is dropped so the
            // client's language is the only one sent.
            for(Map.Entry<String,String> q:requestQuery.entrySet()) if(!"language".equals(q.getKey()) && q.getValue()!=null) url.append('&').append(URLEncoder.encode(q.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(q.getValue(),"UTF-8"));
            Map<String,String> headers = Collections.emptyMap();
            // The connection is stored on the token while the request runs and cleared in finally
            // and before a retry.
            HttpURLConnection c=(HttpURLConnection)new URL(url.toString()).openConnection(); cancel.connection=c;
            // Redirects are not followed; a 3xx status is not in 200–299, so it goes down the
            // error path below.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Authorization","Bearer "+token.accessToken);
            c.setRequestProperty("Accept","application/json");
            c.setRequestProperty("X-Tavoro-Language",language);
            for(Map.Entry<String,String> h:headers.entrySet()) c.setRequestProperty(h.getKey(),h.getValue());
            try{
                cancel.throwIfCancelled();
                if(requestBody!=null){
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type","application/json");
                    c.setDoOutput(true);
                }
                // Connects explicitly only when timing, so connect time can be split from header
                // wait; otherwise the connection opens implicitly.
                if(debugLatency) c.connect();
                long afterConnect=debugLatency ? SystemClock.elapsedRealtime() : 0;
                if(requestBody!=null) try(OutputStream s=c.getOutputStream()){s.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));}
                boolean traceRoad=endpoint.equals("bootstrap") && Log.isLoggable("TavoroRoadTiming",Log.DEBUG);
                if(traceRoad) Log.d("TavoroRoadTiming",SystemClock.elapsedRealtime()+" bootstrap-http");
                String requestId; int status; long afterHeaders; long retryAfter;
                boolean retry;
                {
                    int s=c.getResponseCode();
                    status=s;
                    requestId=Objects.toString(c.getHeaderField("X-Request-Id"),"");
                    afterHeaders=debugLatency ? SystemClock.elapsedRealtime() : 0;
                    if(traceRoad) Log.d("TavoroRoadTiming",SystemClock.elapsedRealtime()+" bootstrap-headers "+s);
                    String ra=c.getHeaderField("Retry-After");
                    retryAfter=CompatUtil.parseRetryAfterMillis(System.currentTimeMillis(),ra);
                    // A 401 drops this exact token so the next attempt fetches a new one. On the
                    // second attempt retry is false, and the 401 becomes a 2002 error below.
                    if(s==401) invalidateToken(token);
                    retry=s==401 && attempt==0;
                }
                if(retry){ c.disconnect(); cancel.connection=null; continue; }
                String text="";
                {
                    // Non-2xx replies are read from the error stream. If that stream is null, text
                    // stays empty and JSON parsing fails below.
                    InputStream s=status>=200&&status<300?c.getInputStream():c.getErrorStream();
                    if(s!=null) try(InputStream in=s; ByteArrayOutputStream b=new ByteArrayOutputStream()){
                        byte[] part=new byte[8192];int r;
                        // The size is checked before each write. For example, 8,388,000 buffered
                        // bytes plus an 8192-byte chunk is more than 8,388,608, so the read stops.
                        // Cancellation is checked after every chunk.
                        while((r=in.read(part))!=-1){cancel.throwIfCancelled(); if(b.size()+r>8*1024*1024) throw new IOException("Response exceeds 8 MiB"); b.write(part,0,r);}
                        text=new String(b.toByteArray(),StandardCharsets.UTF_8);
                    }
                }
                long readComplete=debugLatency ? SystemClock.elapsedRealtime() : 0;
                // The request id is logged only if it is exactly 36 hex digits and dashes.
                if(debugLatency) Log.d("TavoroMapLatency",endpoint+" start="+start+" status="+status+" auth-ms="+(afterToken-start)+" connect-ms="+(afterConnect-afterToken)+" headers-ms="+(afterHeaders-afterConnect)+" body-ms="+(readComplete-afterHeaders)+" received="+readComplete+(requestId.matches("[a-fA-F0-9-]{36}")?" id="+requestId:""));
                if(traceRoad) Log.d("TavoroRoadTiming",SystemClock.elapsedRealtime()+" bootstrap-read "+text.length());
                final JSONObject response;
                try{ response=new JSONObject(text); }
                catch(JSONException ex){ throw new ServiceException(errorCodeForStatus(status),status>=200&&status<300?"INVALID_RESPONSE":"HTTP_ERROR","Service returned HTTP "+status,requestId,status,retryAfter); }
                // Code, message and request id from the server body are used first, with the
                // status and header id as fallbacks.
                if(status<200||status>=300) throw new ServiceException(errorCodeForStatus(status),response.optString("code","HTTP_ERROR"),response.optString("message","HTTP "+status),response.optString("requestId",requestId),status,retryAfter);
                // The coordinate store converts the successful body; if it rejects it, the call
                // fails with 2005.
                try { return coordinates.prepareRequest(endpoint,response); }
                catch(IllegalArgumentException | JSONException ex){ throw new ServiceException(2005,"INVALID_RESPONSE",ex.getMessage(),requestId); }
            }finally{ c.disconnect(); cancel.connection=null; }
        }
        throw new ServiceException(2002,"INVALID_TOKEN","Token rejected","");
    }
    @Override
    public final void close(){
        // closed is set first, so submitters that recheck it after registering a token fail.
        // Tokens are then cancelled, and shutdownNow interrupts running workers.
        closed=true;
        for(CancelToken t:activeCalls) t.cancel();
        asyncExecutor.shutdownNow();
        syncExecutor.shutdownNow();
        timeoutScheduler.shutdownNow();
        cachedToken=null;
    }
    /**
     * Returns 0 when there is no token, or when a CachedTokenProvider no longer holds this same
     * token instance, so the next request refreshes.
     */
    public final long getTokenExpiry(){BuildingState t=cachedToken;return t!=null&&(!(tokenProvider instanceof CachedTokenProvider)||((CachedTokenProvider)tokenProvider).cachedToken==t)?t.expiresAt:0;}
    /**
     * For example, 401 and 403 give 2002, 422 gives 2004, and 400 gives 2003; every other status,
     * including 404 and 500, gives 2005.
     */
    public static int errorCodeForStatus(int status){return status==401||status==403?2002:status==422?2004:status==400?2003:2005;}
    public static ServiceException toServiceException(Exception e){
        if(e instanceof ServiceException) return (ServiceException)e;
        // Errors that are not ServiceExceptions become 2001, labelled TIMEOUT for socket timeouts
        // and NETWORK_ERROR otherwise.
        return new ServiceException(2001,e instanceof SocketTimeoutException?"TIMEOUT":"NETWORK_ERROR",e.getMessage()==null?"Request failed":e.getMessage(),"");
    }

    /**
     * Runs the work on syncExecutor and waits at most deadlineMs, which must be 1–30,000 ms. A
     * timeout becomes 2001 TIMEOUT, while errors thrown by the work are rethrown unwrapped.
     */
    public final Object executeWithDeadline(OfflineRouteFetcher work, long deadlineMs) throws Exception {
        if(Looper.myLooper()==Looper.getMainLooper()) throw new IllegalStateException("Network operation on main thread");
        if(deadlineMs<1||deadlineMs>30_000) throw new IllegalArgumentException("Invalid request deadline");
        if(closed || !requestPermits.tryAcquire()) throw new IllegalStateException("SDK client closed or busy");
        CancelToken token=new CancelToken();
        activeCalls.add(token);
        try{
            // Rechecked after registering, so a close() that ran between the first check and
            // activeCalls.add still blocks the call.
            if(closed) throw new IllegalStateException("SDK client closed");
            Future<?> result = syncExecutor.submit(new CancellableCall(token, work));
            token.readFuture = result;
            // Covers cancellation that happened before readFuture was assigned, which a cancel
            // hook could not yet reach.
            if(token.cancelled.get()) result.cancel(true);
            return result.get(deadlineMs, TimeUnit.MILLISECONDS);
        }catch(TimeoutException e){ throw new ServiceException(2001,"TIMEOUT","Online check timed out; cached navigation remains available",""); }
        catch(InterruptedException e){ Thread.currentThread().interrupt(); throw e; }
        catch(ExecutionException e){ Throwable cause=e.getCause(); if(cause instanceof Exception) throw (Exception)cause; throw new IllegalStateException(cause); }
        finally{ token.cancel(); Future<?> f=token.readFuture; if(f instanceof Runnable) syncExecutor.remove((Runnable)f); activeCalls.remove(token); requestPermits.release(); }
    }

    /**
     * Runs the work on the calling thread. A task carrying the token is scheduled to run after 30
     * s, and the token is cancelled on exit.
     */
    public final Object execute(RequestWork work) throws ServiceException, IOException, InterruptedException, JSONException {
        if(Looper.myLooper()==Looper.getMainLooper()) throw new IllegalStateException("Network operation on main thread");
        if(closed || !requestPermits.tryAcquire()) throw new IllegalStateException("SDK client closed or busy");
        CancelToken token=new CancelToken();
        activeCalls.add(token);
        try{
            if(closed) throw new IllegalStateException("SDK client closed");
            token.writeFuture=timeoutScheduler.schedule(new DispatchTask(0,token),30,TimeUnit.SECONDS);
            token.throwIfCancelled();
            Object result=work.execute(token);
            token.throwIfCancelled();
            return result;
        }catch(SocketTimeoutException e){
            throw toServiceException(e);
        }
        finally{ token.cancel(); activeCalls.remove(token); requestPermits.release(); }
    }

    public final synchronized void invalidateToken(BuildingState expected){
        // Identity comparison means a late 401 for an old token does not discard a newer token
        // another thread already fetched.
        if(cachedToken==expected) cachedToken=null;
        if(tokenProvider instanceof CachedTokenProvider) ((CachedTokenProvider)tokenProvider).invalidate(expected);
    }

    public final String fetchDatasetVersion(CancelToken token) throws IOException, ServiceException, JSONException{
        // Fast path without locking; callers that reach bootstrapLock while another thread is
        // bootstrapping wait, then usually find publication set.
        String current=publication;
        if(current!=null) return current;
        synchronized(bootstrapLock){
            while(true){
                long generation;
                synchronized(stateLock){
                    if(publication!=null) return publication;
                    generation=publicationGeneration;
                }
                long version=categoryVersion;
                Map<String,String> query=new HashMap<String,String>();
                query.put("mapSchema","2");
                // The initial -1 leaves categoryVersion out of the bootstrap query.
                if(version>=0) query.put("categoryVersion",Long.toString(version));
                JSONObject r=executeRequest("bootstrap",query,null,token);
                String value=r.getString("datasetVersion");
                synchronized(stateLock){
                    // If setPublication ran while the request was in flight, the generation
                    // differs, so the fetched value is discarded in favour of the explicit one.
                    if(generation==publicationGeneration) publication=value;
                    if(publication!=null) return publication;
                }
            }
        }
    }

    /**
     * Steps run in order: closed check, permit, cancel hook, registration, closed recheck, a
     * 30-second scheduled task, then the worker on asyncExecutor. Each failure path cancels the
     * token before throwing.
     */
    public final CancelToken submitAsync(final RequestWork work, final ResultCallback cb) {
        if(closed) throw new IllegalStateException("SDK client closed");
        final CancelToken token=new CancelToken();
        if(!requestPermits.tryAcquire()) throw new IllegalStateException("SDK client has 32 pending requests; cancel unused work before submitting more");
        token.cancelHook=new TaskDispatcher(this,2,token);
        activeCalls.add(token);
        if(closed){
            token.cancel();
            throw new IllegalStateException("SDK client closed");
        }
        try { token.writeFuture=timeoutScheduler.schedule(new TaskRunnable(this,token,cb,19),30,TimeUnit.SECONDS); }
        catch(RejectedExecutionException e){
            token.cancel();
            throw new IllegalStateException("SDK client closed",e);
        }
        try { token.readFuture=asyncExecutor.submit(new app.examples.menu.TaskRunnable(this,token,work,cb,8)); }
        catch(RejectedExecutionException e){
            token.cancel();
            throw new IllegalStateException(closed?"SDK client closed":"SDK request queue full",e);
        }
        // Handles a token that was cancelled or finished before readFuture was assigned: the
        // future is cancelled and removed from the queue.
        if(token.cancelled.get() || token.aborted.get()){
            token.readFuture.cancel(true);
            asyncExecutor.remove((Runnable)token.readFuture);
        }
        return token;
    }
    public final void deliverResult(CancelToken token,final ResultCallback cb, final Object result, final ServiceException error){
        // The compare-and-set lets only the first caller deliver for a token; later calls return.
        // The scheduled task is cancelled without interrupting.
        if(!token.aborted.compareAndSet(false,true)) return; Future<?> w=token.writeFuture; if(w!=null) w.cancel(false);
        // The post is tagged with the token, so Handler can remove pending deliveries by that
        // token.
        mainHandler.postAtTime(new DeferredUiTask(this,token,cb,result,error,1),token,SystemClock.uptimeMillis());
    }
}
