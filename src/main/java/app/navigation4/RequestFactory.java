/*
 * Chooses one of three service calls by kind and runs it synchronously with the given cancel
 * token, returning the raw result. Any kind other than 0 or 1, including negatives, falls through
 * to authorization. Every call passes empty parameters and no JSON body, and checked exceptions
 * propagate to the caller.
 */
package app.navigation4;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestFactory implements RequestWork {
   /** 请求类型：0-bootstrap 请求、1-数据集版本查询、其他-authorization 请求。 */
   public final int kind;
   /** 发送请求所用的服务客户端。 */
   public final MapServiceClient config;

   public RequestFactory(MapServiceClient config, int kind) {
      this.kind = kind;
      this.config = config;
   }

   public final Object execute(CancelToken token) throws app.maps.core.ServiceException, java.io.IOException, JSONException {
      MapServiceClient client = this.config;
      switch(this.kind) {
      case 0:
         NavigationForegroundService current = NavigationForegroundService.currentInstance;
         return client.executeRequest("bootstrap", Collections.emptyMap(), (JSONObject)null, token);
      case 1:
         return client.fetchDatasetVersion(token);
      default:
         return client.executeRequest("authorization", Collections.emptyMap(), (JSONObject)null, token);
      }
   }
}
