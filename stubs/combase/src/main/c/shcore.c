/*
 * Stands in for Windows' shcore.dll: CreateStreamOverRandomAccessStream, which WindowsMediaSession
 * calls to read a thumbnail's random-access stream as an IStream. The random-access streams of the
 * combase stand-in answer IStream themselves, so the wrapping is their QueryInterface.
 */
#include <stdint.h>

typedef int32_t HRESULT;
typedef HRESULT (*QueryInterface)(void *object, const void *iid, void **out);

#define E_POINTER ((HRESULT)0x80004003)

HRESULT CreateStreamOverRandomAccessStream(void *stream, const void *iid, void **out) {
    if (!stream || !out) return E_POINTER;
    QueryInterface query = **(QueryInterface **)stream; /* vtable slot 0 */
    return query(stream, iid, out);
}
