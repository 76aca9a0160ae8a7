/*
 * Stand-in for the native VPN core (libhyrax), which is not available here. It does what the app
 * relies on: it checks its log settings, reads tun_fd and the proxy server from its config, asks
 * the app over the protect port (HYRAX_PROTECT_PORT) to protect its own outbound socket, and then
 * runs until hyrax_shutdown. It moves no traffic and connects to nothing but the protect port.
 */
#include <arpa/inet.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int stop_requested;

/* A "host:port" with a port from 1 to 65535. */
static int valid_endpoint(const char *endpoint, size_t length) {
    const char *colon = memchr(endpoint, ':', length);
    if (colon == NULL || colon == endpoint) return 0;
    long port = 0;
    for (const char *p = colon + 1; p < endpoint + length; p++) {
        if (*p < '0' || *p > '9' || (port = port * 10 + (*p - '0')) > 65535) return 0;
    }
    return colon + 1 < endpoint + length && port > 0;
}

/* Returns 0, 1 for an unknown log level, 2 for a log server that is not "" nor host:port. */
int hyrax_init(const char *level, const char *server) {
    static const char *levels[] = {"trace", "debug", "info", "warn", "error"};
    int known = 0;
    for (size_t i = 0; i < sizeof levels / sizeof *levels; i++) known |= strcmp(level, levels[i]) == 0;
    if (!known) return 1;
    if (*server && !valid_endpoint(server, strlen(server))) return 2;
    return 0;
}

/* The value of a key of the outermost JSON object, or NULL. */
static const char *top_level_value(const char *json, const char *key) {
    size_t length = strlen(key);
    int depth = 0;
    for (const char *p = json; *p; p++) {
        if (*p == '"') {
            const char *start = ++p;
            for (; *p && *p != '"'; p++) {
                if (*p == '\\' && p[1]) p++;
            }
            if (!*p) return NULL;
            const char *next = p + 1;
            while (*next == ' ') next++;
            if (depth == 1 && *next == ':' && (size_t) (p - start) == length && !strncmp(start, key, length)) {
                for (next++; *next == ' '; next++) {}
                return next;
            }
        } else if (*p == '{' || *p == '[') {
            depth++;
        } else if (*p == '}' || *p == ']') {
            depth--;
        }
    }
    return NULL;
}

/* Sends the descriptor to the app's protect server; 0 when the app answered that it is protected. */
static int protect(int fd) {
    const char *port = getenv("HYRAX_PROTECT_PORT");
    if (port == NULL) return 0;
    struct sockaddr_in address = {.sin_family = AF_INET, .sin_port = htons((uint16_t) atoi(port))};
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int32_t request = fd, answer = -1;
    int client = socket(AF_INET, SOCK_STREAM, 0);
    if (client < 0) return -1;
    if (connect(client, (struct sockaddr *) &address, sizeof address) != 0
            || write(client, &request, sizeof request) != sizeof request
            || read(client, &answer, sizeof answer) != sizeof answer) {
        answer = -1;
    }
    close(client);
    return answer;
}

/* Returns 0 after hyrax_shutdown, 1 for a config it can't use, 2 when its socket stays unprotected. */
int hyrax_run(const char *config) {
    pthread_mutex_lock(&lock);
    stop_requested = 0;
    pthread_mutex_unlock(&lock);
    const char *tun = top_level_value(config, "tun_fd");
    const char *server = top_level_value(config, "server");
    const char *server_end = server != NULL && *server == '"' ? strchr(server + 1, '"') : NULL;
    if (tun == NULL || fcntl(atoi(tun), F_GETFD) < 0 || server_end == NULL
            || !valid_endpoint(server + 1, (size_t) (server_end - server - 1))) {
        return 1;
    }
    int outbound = socket(AF_INET, SOCK_DGRAM, 0);
    int protected = outbound >= 0 && protect(outbound) == 0;
    if (outbound >= 0) close(outbound);
    if (!protected) return 2;
    pthread_mutex_lock(&lock);
    while (!stop_requested) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
    return 0;
}

void hyrax_shutdown(void) {
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}
