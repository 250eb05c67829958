package comm;

/**
 * How a BaseAsyncTask sends its params: as the URL's query (Get) or as a form body (Post).
 */
public enum HttpType {
    Get, Post
}
