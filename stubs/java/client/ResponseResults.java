// Stand-in for Play Billing's fixed results, with its response codes.
package client;

public final class ResponseResults {
    public static final ResponseResult ok = new ResponseResult(0, "");
    public static final ResponseResult errorResult = new ResponseResult(6, "An internal error occurred.");
    public static final ResponseResult itemNotOwned = new ResponseResult(8, "Item is not owned by the user.");
}
