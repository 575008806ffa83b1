/*
 * Stands in for Windows' combase.dll (WinRT initialization, HSTRINGs, activation factories) and
 * for the Windows.Media.Control media session classes it activates, as WindowsMediaSession calls
 * them through JNA. Objects are COM objects: a vtable pointer first, reference counted through
 * AddRef/Release, answering QueryInterface, with each method in the slot the Windows interface
 * gives it; slots nothing calls answer E_NOTIMPL. Asynchronous operations finish before they
 * are returned.
 *
 * What is playing is read from the file named by LYRICSHUD_MEDIA, at each call: key=value lines
 * title, artist, album, albumArtist, app, durationMs, positionMs, status (4 playing, 5 paused)
 * and thumbnail (an image file; a relative path is taken from the file's folder). The position
 * is as of the file's modification time. No file means no current session. A position change
 * writes the file back with the new positionMs.
 */
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef int32_t HRESULT;
typedef uint16_t WCHAR;
typedef struct { uint32_t d1; uint16_t d2, d3; uint8_t d4[8]; } GUID;
/** An HSTRING: its length in UTF-16 code units and the units, NUL-terminated. NULL is "". */
typedef struct HStringBuffer { uint32_t length; WCHAR chars[]; } *HSTRING;

#define S_OK ((HRESULT)0)
#define S_FALSE ((HRESULT)1)
#define E_NOTIMPL ((HRESULT)0x80004001)
#define E_NOINTERFACE ((HRESULT)0x80004002)
#define E_POINTER ((HRESULT)0x80004003)
#define E_ILLEGAL_METHOD_CALL ((HRESULT)0x8000000E)
#define E_INVALIDARG ((HRESULT)0x80070057)
#define E_FILE_NOT_FOUND ((HRESULT)0x80070002)
#define REGDB_E_CLASSNOTREG ((HRESULT)0x80040154)
#define CO_E_NOTINITIALIZED ((HRESULT)0x800401F0)

/** AsyncStatus values. */
enum { STARTED, COMPLETED, CANCELED, ERROR };

static const GUID IID_IUnknown = {0x00000000, 0x0000, 0x0000, {0xC0, 0, 0, 0, 0, 0, 0, 0x46}};
static const GUID IID_IInspectable = {0xAF86E2E0, 0xB12D, 0x4C6A, {0x9C, 0x5A, 0xD7, 0xAA, 0x65, 0x10, 0x1E, 0x90}};
static const GUID IID_IAsyncInfo = {0x00000036, 0x0000, 0x0000, {0xC0, 0, 0, 0, 0, 0, 0, 0x46}};
static const GUID IID_IStream = {0x0000000C, 0x0000, 0x0000, {0xC0, 0, 0, 0, 0, 0, 0, 0x46}};
/** IGlobalSystemMediaTransportControlsSessionManagerStatics, the manager class's factory. */
static const GUID IID_ManagerStatics = {0x2050C4EE, 0x11A0, 0x57DE, {0xAE, 0xD7, 0xC9, 0x7C, 0x70, 0x33, 0x82, 0x45}};
static const char MANAGER_CLASS[] = "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager";

/** The text keys of the media file, in the order of Media.text. */
enum { TITLE, ARTIST, ALBUM, ALBUM_ARTIST, APP, THUMBNAIL, TEXTS };
static const char *const TEXT_KEYS[TEXTS] = {"title", "artist", "album", "albumArtist", "app", "thumbnail"};

/** One reading of the media file; present is 0 when there is none. */
typedef struct Media {
    int present;
    char *text[TEXTS];
    int64_t duration_ms, position_ms;
    int32_t status;
    int64_t updated; /* modification time, 100 ns ticks since 1601 (a Windows DateTime) */
} Media;

/**
 * Every object. vtbl is its interface; an operation also has an IAsyncInfo at second, and a
 * thumbnail stream an IStream there. The other fields belong to the kinds that use them.
 */
typedef struct Object {
    void *const *vtbl;
    void *const *second;
    const GUID *iid, *second_iid;
    uint32_t refs;
    Media *media;          /* media properties, timeline, playback info */
    struct Object *result; /* operation: its result */
    int status;            /* operation: AsyncStatus */
    HRESULT error;         /* operation: why it failed */
    unsigned char flag;    /* boolean operation: its result */
    char *path;            /* thumbnail reference: the image file */
    FILE *file;            /* thumbnail stream: the open image file */
} Object;

static __thread int initialized;

/* ---- media file ---- */

static char *resolve(const char *media_path, const char *path) {
    const char *slash = strrchr(media_path, '/');
    if (path[0] == '/' || !slash) return strdup(path);
    char *full = malloc((size_t)(slash - media_path) + strlen(path) + 2);
    sprintf(full, "%.*s/%s", (int)(slash - media_path), media_path, path);
    return full;
}

static Media *media_read(void) {
    Media *m = calloc(1, sizeof *m);
    const char *path = getenv("LYRICSHUD_MEDIA");
    FILE *f = path ? fopen(path, "r") : NULL;
    struct stat st;
    if (!f) return m;
    m->present = 1;
    if (fstat(fileno(f), &st) == 0)
        m->updated = 116444736000000000LL + st.st_mtim.tv_sec * 10000000LL + st.st_mtim.tv_nsec / 100;
    char *line = NULL;
    size_t cap = 0;
    while (getline(&line, &cap, f) > 0) {
        line[strcspn(line, "\r\n")] = 0;
        char *value = strchr(line, '=');
        if (!value) continue;
        *value++ = 0;
        for (int i = 0; i < TEXTS; i++) {
            if (strcmp(line, TEXT_KEYS[i]) != 0) continue;
            free(m->text[i]);
            m->text[i] = i == THUMBNAIL && *value ? resolve(path, value) : strdup(value);
        }
        if (!strcmp(line, "durationMs")) m->duration_ms = strtoll(value, NULL, 10);
        else if (!strcmp(line, "positionMs")) m->position_ms = strtoll(value, NULL, 10);
        else if (!strcmp(line, "status")) m->status = (int32_t)strtol(value, NULL, 10);
    }
    free(line);
    fclose(f);
    return m;
}

static void media_free(Media *m) {
    if (!m) return;
    for (int i = 0; i < TEXTS; i++) free(m->text[i]);
    free(m);
}

/** Rewrites the media file with positionMs set; 0 when it was written. */
static int media_write_position(int64_t position_ms) {
    const char *path = getenv("LYRICSHUD_MEDIA");
    FILE *in = path ? fopen(path, "r") : NULL;
    if (!in) return -1;
    char temp[strlen(path) + 8];
    sprintf(temp, "%s.seek", path);
    FILE *out = fopen(temp, "w");
    if (!out) { fclose(in); return -1; }
    char *line = NULL;
    size_t cap = 0;
    while (getline(&line, &cap, in) > 0)
        if (strncmp(line, "positionMs=", 11) != 0) fprintf(out, "%s%s", line, strchr(line, '\n') ? "" : "\n");
    fprintf(out, "positionMs=%lld\n", (long long)position_ms);
    free(line);
    fclose(in);
    return fclose(out) != 0 || rename(temp, path) != 0 ? -1 : 0;
}

/* ---- strings ---- */

static HSTRING hstring_new(uint32_t length) {
    HSTRING s = malloc(sizeof *s + (length + 1) * sizeof(WCHAR));
    s->length = length;
    s->chars[length] = 0;
    return s;
}

/** UTF-8 to an HSTRING; NULL (the empty HSTRING) for NULL or "". */
static HSTRING hstring_utf8(const char *text) {
    if (!text || !*text) return NULL;
    HSTRING s = hstring_new((uint32_t)strlen(text)); /* never fewer UTF-16 units than bytes */
    uint32_t n = 0;
    for (const unsigned char *p = (const unsigned char *)text; *p;) {
        uint32_t c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more) c &= 0x3Fu >> more;
        while (more-- > 0 && (*p & 0xC0) == 0x80) c = c << 6 | (*p++ & 0x3Fu);
        if (c >= 0x10000) {
            c -= 0x10000;
            s->chars[n++] = (WCHAR)(0xD800 | c >> 10);
            c = 0xDC00 | (c & 0x3FF);
        }
        s->chars[n++] = (WCHAR)c;
    }
    s->chars[n] = 0;
    s->length = n;
    return s;
}

HRESULT WindowsCreateString(const WCHAR *source, uint32_t length, HSTRING *string) {
    if (!string) return E_INVALIDARG;
    *string = NULL;
    if (length == 0) return S_OK;
    if (!source) return E_POINTER;
    *string = hstring_new(length);
    memcpy((*string)->chars, source, length * sizeof(WCHAR));
    return S_OK;
}

const WCHAR *WindowsGetStringRawBuffer(HSTRING string, uint32_t *length) {
    static const WCHAR empty[1];
    if (length) *length = string ? string->length : 0;
    return string ? string->chars : empty;
}

HRESULT WindowsDeleteString(HSTRING string) {
    free(string);
    return S_OK;
}

/* ---- IUnknown ---- */

static int same(const GUID *a, const GUID *b) { return memcmp(a, b, sizeof *a) == 0; }

static uint32_t add_ref(Object *o) { return __atomic_add_fetch(&o->refs, 1, __ATOMIC_ACQ_REL); }

static uint32_t release(Object *o) {
    uint32_t left = __atomic_sub_fetch(&o->refs, 1, __ATOMIC_ACQ_REL);
    if (left) return left;
    if (o->result) release(o->result);
    if (o->file) fclose(o->file);
    media_free(o->media);
    free(o->path);
    free(o);
    return 0;
}

static HRESULT query_interface(Object *o, const GUID *iid, void **out) {
    if (!out) return E_POINTER;
    if (same(iid, &IID_IUnknown) || same(iid, &IID_IInspectable) || (o->iid && same(iid, o->iid)))
        *out = &o->vtbl;
    else if (o->second && same(iid, o->second_iid))
        *out = &o->second;
    else {
        *out = NULL;
        return E_NOINTERFACE;
    }
    add_ref(o);
    return S_OK;
}

/* The same, called through the second interface. */
static Object *outer(void *second) { return (Object *)((char *)second - offsetof(Object, second)); }
static HRESULT second_query_interface(void *self, const GUID *iid, void **out) { return query_interface(outer(self), iid, out); }
static uint32_t second_add_ref(void *self) { return add_ref(outer(self)); }
static uint32_t second_release(void *self) { return release(outer(self)); }

static HRESULT not_implemented(void) { return E_NOTIMPL; }

#define NI (void *)not_implemented
#define UNKNOWN (void *)query_interface, (void *)add_ref, (void *)release
#define INSPECTABLE UNKNOWN, NI, NI, NI
#define SECOND_UNKNOWN (void *)second_query_interface, (void *)second_add_ref, (void *)second_release

static Object *object_new(void *const *vtbl, const GUID *iid) {
    Object *o = calloc(1, sizeof *o);
    o->vtbl = vtbl;
    o->iid = iid;
    o->refs = 1;
    return o;
}

/* ---- asynchronous operations (IAsyncOperation<T>, IAsyncInfo) ---- */

static HRESULT operation_results(Object *self, Object **result) {
    if (self->status != COMPLETED) return self->status == ERROR ? self->error : E_ILLEGAL_METHOD_CALL;
    *result = self->result;
    if (self->result) add_ref(self->result);
    return S_OK;
}

static HRESULT bool_operation_results(Object *self, unsigned char *result) {
    if (self->status != COMPLETED) return self->status == ERROR ? self->error : E_ILLEGAL_METHOD_CALL;
    *result = self->flag;
    return S_OK;
}

static HRESULT async_status(void *self, int32_t *status) {
    *status = outer(self)->status;
    return S_OK;
}

/* Slots: 6 put_Completed, 7 get_Completed, 8 GetResults. */
static void *const operation_vtbl[] = {INSPECTABLE, NI, NI, (void *)operation_results};
static void *const bool_operation_vtbl[] = {INSPECTABLE, NI, NI, (void *)bool_operation_results};
/* IAsyncInfo slots: 6 get_Id, 7 get_Status. */
static void *const async_info_vtbl[] = {SECOND_UNKNOWN, NI, NI, NI, NI, (void *)async_status};

/** A finished operation owning result's reference: completed, or failed with error. */
static Object *operation(void *const *vtbl, Object *result, HRESULT error) {
    Object *op = object_new(vtbl, NULL);
    op->second = async_info_vtbl;
    op->second_iid = &IID_IAsyncInfo;
    op->result = result;
    op->status = error == S_OK ? COMPLETED : ERROR;
    op->error = error;
    return op;
}

/* ---- thumbnail: stream reference, random-access stream, IStream ---- */

static HRESULT stream_read(void *self, void *buffer, uint32_t size, uint32_t *read) {
    size_t n = fread(buffer, 1, size, outer(self)->file);
    if (read) *read = (uint32_t)n;
    return n < size ? S_FALSE : S_OK;
}

/* The random-access stream's own slots go uncalled: its bytes are read through its IStream. */
static void *const stream_vtbl[] = {INSPECTABLE};
/* IStream slot 3: Read (ISequentialStream). */
static void *const istream_vtbl[] = {SECOND_UNKNOWN, (void *)stream_read};

static HRESULT reference_open_read(Object *self, Object **op) {
    FILE *file = fopen(self->path, "rb");
    Object *stream = NULL;
    if (file) {
        stream = object_new(stream_vtbl, NULL);
        stream->second = istream_vtbl;
        stream->second_iid = &IID_IStream;
        stream->file = file;
    }
    *op = operation(operation_vtbl, stream, file ? S_OK : E_FILE_NOT_FOUND);
    return S_OK;
}

/* IRandomAccessStreamReference slot 6: OpenReadAsync. */
static void *const reference_vtbl[] = {INSPECTABLE, (void *)reference_open_read};

/* ---- media properties, timeline, playback info ---- */

static HRESULT text(Object *self, int key, HSTRING *out) {
    *out = hstring_utf8(self->media->text[key]);
    return S_OK;
}
static HRESULT title(Object *self, HSTRING *out) { return text(self, TITLE, out); }
static HRESULT album_artist(Object *self, HSTRING *out) { return text(self, ALBUM_ARTIST, out); }
static HRESULT artist(Object *self, HSTRING *out) { return text(self, ARTIST, out); }
static HRESULT album(Object *self, HSTRING *out) { return text(self, ALBUM, out); }

static HRESULT thumbnail(Object *self, Object **out) {
    const char *path = self->media->text[THUMBNAIL];
    *out = NULL;
    if (!path || !*path) return S_OK;
    *out = object_new(reference_vtbl, NULL);
    (*out)->path = strdup(path);
    return S_OK;
}

/* Slots: 6 Title, 7 Subtitle, 8 AlbumArtist, 9 Artist, 10 AlbumTitle, 11 TrackNumber, 12 Genres,
 * 13 AlbumTrackCount, 14 PlaybackType, 15 Thumbnail. */
static void *const properties_vtbl[] = {INSPECTABLE, (void *)title, NI, (void *)album_artist, (void *)artist,
        (void *)album, NI, NI, NI, NI, (void *)thumbnail};

static HRESULT start_time(Object *self, int64_t *ticks) { (void)self; *ticks = 0; return S_OK; }
static HRESULT end_time(Object *self, int64_t *ticks) { *ticks = self->media->duration_ms * 10000; return S_OK; }
static HRESULT position(Object *self, int64_t *ticks) { *ticks = self->media->position_ms * 10000; return S_OK; }
static HRESULT last_updated(Object *self, int64_t *ticks) { *ticks = self->media->updated; return S_OK; }

/* Slots: 6 StartTime, 7 EndTime, 8 MinSeekTime, 9 MaxSeekTime, 10 Position, 11 LastUpdatedTime. */
static void *const timeline_vtbl[] = {INSPECTABLE, (void *)start_time, (void *)end_time, NI, NI,
        (void *)position, (void *)last_updated};

static HRESULT playback_status(Object *self, int32_t *status) { *status = self->media->status; return S_OK; }

/* Slots: 6 Controls, 7 PlaybackStatus. */
static void *const playback_info_vtbl[] = {INSPECTABLE, NI, (void *)playback_status};

/** A new object of vtbl holding a fresh reading of the media file. */
static Object *with_media(void *const *vtbl) {
    Object *o = object_new(vtbl, NULL);
    o->media = media_read();
    return o;
}

/* ---- session, manager, factory ---- */

static HRESULT source_app(Object *self, HSTRING *out) {
    Media *m = media_read();
    *out = hstring_utf8(m->text[APP]);
    media_free(m);
    (void)self;
    return S_OK;
}

static HRESULT media_properties_async(Object *self, Object **op) {
    (void)self;
    *op = operation(operation_vtbl, with_media(properties_vtbl), S_OK);
    return S_OK;
}

static HRESULT timeline_properties(Object *self, Object **out) { (void)self; *out = with_media(timeline_vtbl); return S_OK; }
static HRESULT playback_info(Object *self, Object **out) { (void)self; *out = with_media(playback_info_vtbl); return S_OK; }

static HRESULT change_position_async(Object *self, int64_t ticks, Object **op) {
    (void)self;
    *op = operation(bool_operation_vtbl, NULL, S_OK);
    (*op)->flag = media_write_position(ticks / 10000) == 0;
    return S_OK;
}

/* Slots: 6 SourceAppUserModelId, 7 TryGetMediaPropertiesAsync, 8 GetTimelineProperties,
 * 9 GetPlaybackInfo, 10 TryPlayAsync ... 23 TryChangeShuffleActiveAsync, 24 TryChangePlaybackPositionAsync. */
static void *const session_vtbl[] = {INSPECTABLE, (void *)source_app, (void *)media_properties_async,
        (void *)timeline_properties, (void *)playback_info, NI, NI, NI, NI, NI, NI, NI, NI, NI, NI, NI, NI, NI, NI,
        (void *)change_position_async};

static HRESULT current_session(Object *self, Object **out) {
    Media *m = media_read();
    *out = m->present ? object_new(session_vtbl, NULL) : NULL;
    media_free(m);
    (void)self;
    return S_OK;
}

/* Slots: 6 GetCurrentSession. */
static void *const manager_vtbl[] = {INSPECTABLE, (void *)current_session};

static HRESULT request_async(Object *self, Object **op) {
    (void)self;
    *op = operation(operation_vtbl, object_new(manager_vtbl, NULL), S_OK);
    return S_OK;
}

/* Slots: 6 RequestAsync. */
static void *const factory_vtbl[] = {INSPECTABLE, (void *)request_async};

/* ---- initialization and activation ---- */

HRESULT RoInitialize(int type) {
    (void)type;
    return initialized++ ? S_FALSE : S_OK;
}

void RoUninitialize(void) {
    if (initialized) initialized--;
}

HRESULT RoGetActivationFactory(HSTRING class_id, const GUID *iid, void **factory) {
    if (!factory) return E_POINTER;
    *factory = NULL;
    if (!initialized) return CO_E_NOTINITIALIZED;
    uint32_t length = class_id ? class_id->length : 0;
    if (length != sizeof MANAGER_CLASS - 1) return REGDB_E_CLASSNOTREG;
    for (uint32_t i = 0; i < length; i++)
        if (class_id->chars[i] != (WCHAR)MANAGER_CLASS[i]) return REGDB_E_CLASSNOTREG;
    Object *f = object_new(factory_vtbl, &IID_ManagerStatics);
    HRESULT hr = query_interface(f, iid, factory);
    release(f);
    return hr;
}
