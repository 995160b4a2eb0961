package paging

/** One loaded page: its [key] (the page number) and the server's answer for it. */
class PagingData<K, V>(val key: K, val data: V)
