/*
 * Stand-in for the UNO-1483 board and its kernel driver, preloaded with LD_PRELOAD. Opening
 * /dev/advgpio hands out a descriptor (of /dev/null, so the JVM's fstat and close work on it), and
 * the four ioctls on it keep eight lines in memory while the process runs: DI0-DI3 (0-3) start as
 * inputs and DO0-DO3 (4-7) as outputs, all low. Every other open, ioctl and close goes on to libc.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <string.h>

#define SETGPIODIR 0x7007
#define GETGPIODIR 0x7008
#define ECSETGPIOSTATUS 0x7009
#define ECGETGPIOSTATUS 0x700A
#define DIR_IN 128
#define DIR_OUT 64
#define FDS 4096

static char advgpio[FDS];
static int direction[8] = {DIR_IN, DIR_IN, DIR_IN, DIR_IN, DIR_OUT, DIR_OUT, DIR_OUT, DIR_OUT};
static int level[8];

static int is_advgpio(int fd) {
    return fd >= 0 && fd < FDS && advgpio[fd];
}

static int open_as(const char *symbol, const char *path, int flags, mode_t mode) {
    int (*real)(const char *, int, ...) = (int (*)(const char *, int, ...)) dlsym(RTLD_NEXT, symbol);
    if (strcmp(path, "/dev/advgpio") != 0) {
        return real(path, flags, mode);
    }
    int fd = real("/dev/null", O_RDWR);
    if (fd >= 0 && fd < FDS) {
        advgpio[fd] = 1;
    }
    return fd;
}

#define OPEN(name) \
    int name(const char *path, int flags, ...) { \
        va_list ap; \
        va_start(ap, flags); \
        mode_t mode = (flags & (O_CREAT | O_TMPFILE)) ? va_arg(ap, mode_t) : 0; \
        va_end(ap); \
        return open_as(#name, path, flags, mode); \
    }

OPEN(open)
OPEN(open64)

int close(int fd) {
    if (is_advgpio(fd)) {
        advgpio[fd] = 0;
    }
    return ((int (*)(int)) dlsym(RTLD_NEXT, "close"))(fd);
}

static int fail(int error) {
    errno = error;
    return -1;
}

/* data[0] is the line offset, data[1] the value sent in or read back. */
int ioctl(int fd, unsigned long request, ...) {
    va_list ap;
    va_start(ap, request);
    int *data = va_arg(ap, int *);
    va_end(ap);
    if (!is_advgpio(fd)) {
        return ((int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl"))(fd, request, data);
    }
    unsigned int code = (unsigned int) request;
    if (code < SETGPIODIR || code > ECGETGPIOSTATUS) {
        return fail(ENOTTY);
    }
    int line = data[0];
    if (line < 0 || line > 7) {
        return fail(EINVAL);
    }
    if (code == SETGPIODIR) {
        direction[line] = data[1];
    } else if (code == GETGPIODIR) {
        data[1] = direction[line];
    } else if (code == ECGETGPIOSTATUS) {
        data[1] = level[line];
    } else if (direction[line] == DIR_IN) {
        return fail(EPERM);
    } else {
        level[line] = data[1] != 0;
    }
    return 0;
}
