/*
 * Stand-in for libgpiod 1.6 and two GPIO chips, with the functions GPIODriverLibgpiod calls.
 * Chip 0 is gpiochip0 (stub-a) with lines A0-A7, chip 1 is gpiochip10 (stub-b) with lines B0-B3:
 * the iterator returns chips in name order, so a chip's index need not be its number.
 * Each line's direction, level and request last while the process runs, whichever handle reaches
 * them; every line starts as a low input. A successful call leaves errno untouched.
 */
#include <errno.h>
#include <stdlib.h>
#include <string.h>

#define CHIPS 2
#define DIRECTION_INPUT 1
#define DIRECTION_OUTPUT 2
#define REQUEST_DIRECTION_INPUT 2
#define REQUEST_DIRECTION_OUTPUT 3

static const char *const chip_names[CHIPS] = {"gpiochip0", "gpiochip10"};
static const char *const chip_labels[CHIPS] = {"stub-a", "stub-b"};
static const int num_lines[CHIPS] = {8, 4};
static const char *const line_names[CHIPS][8] = {
    {"A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7"},
    {"B0", "B1", "B2", "B3"},
};

static struct {
    int output;
    int level;
    int requested;
} lines[CHIPS][8];

struct gpiod_chip;

struct gpiod_line {
    struct gpiod_chip *chip;
    int offset;
};

struct gpiod_chip {
    int index;
    struct gpiod_line lines[8];
};

struct gpiod_chip_iter {
    int next;
    struct gpiod_chip *current;
};

struct gpiod_line_iter {
    struct gpiod_chip *chip;
    int next;
};

struct gpiod_line_request_config {
    const char *consumer;
    int request_type;
    int flags;
};

#define STATE(line) lines[(line)->chip->index][(line)->offset]

static void *fail(int error) {
    errno = error;
    return NULL;
}

static struct gpiod_chip *open_chip(int index) {
    struct gpiod_chip *chip = malloc(sizeof *chip);
    chip->index = index;
    for (int offset = 0; offset < num_lines[index]; offset++) {
        chip->lines[offset].chip = chip;
        chip->lines[offset].offset = offset;
    }
    return chip;
}

struct gpiod_chip *gpiod_chip_open_by_name(const char *name) {
    for (int index = 0; index < CHIPS; index++) {
        if (strcmp(name, chip_names[index]) == 0) {
            return open_chip(index);
        }
    }
    return fail(ENOENT);
}

const char *gpiod_chip_name(struct gpiod_chip *chip) {
    return chip_names[chip->index];
}

const char *gpiod_chip_label(struct gpiod_chip *chip) {
    return chip_labels[chip->index];
}

int gpiod_chip_num_lines(struct gpiod_chip *chip) {
    return num_lines[chip->index];
}

struct gpiod_line *gpiod_chip_get_line(struct gpiod_chip *chip, int offset) {
    if (offset < 0 || offset >= num_lines[chip->index]) {
        return fail(EINVAL);
    }
    return &chip->lines[offset];
}

/* Each chip the iterator returns stays open until the next call or the iterator's free. */
struct gpiod_chip_iter *gpiod_chip_iter_new(void) {
    return calloc(1, sizeof(struct gpiod_chip_iter));
}

struct gpiod_chip *gpiod_chip_iter_next(struct gpiod_chip_iter *iter) {
    free(iter->current);
    iter->current = iter->next < CHIPS ? open_chip(iter->next++) : NULL;
    return iter->current;
}

void gpiod_chip_iter_free(struct gpiod_chip_iter *iter) {
    free(iter->current);
    free(iter);
}

struct gpiod_line_iter *gpiod_line_iter_new(struct gpiod_chip *chip) {
    struct gpiod_line_iter *iter = malloc(sizeof *iter);
    iter->chip = chip;
    iter->next = 0;
    return iter;
}

struct gpiod_line *gpiod_line_iter_next(struct gpiod_line_iter *iter) {
    return iter->next < num_lines[iter->chip->index] ? &iter->chip->lines[iter->next++] : NULL;
}

void gpiod_line_iter_free(struct gpiod_line_iter *iter) {
    free(iter);
}

const char *gpiod_line_name(struct gpiod_line *line) {
    return line_names[line->chip->index][line->offset];
}

int gpiod_line_offset(struct gpiod_line *line) {
    return line->offset;
}

int gpiod_line_direction(struct gpiod_line *line) {
    return STATE(line).output ? DIRECTION_OUTPUT : DIRECTION_INPUT;
}

/* A line that is already requested, through any handle, is busy. Any other request type, as is
 * among them, keeps the direction. */
int gpiod_line_request(struct gpiod_line *line, const struct gpiod_line_request_config *config,
        int default_val) {
    if (STATE(line).requested) {
        errno = EBUSY;
        return -1;
    }
    if (config->request_type == REQUEST_DIRECTION_INPUT) {
        STATE(line).output = 0;
    } else if (config->request_type == REQUEST_DIRECTION_OUTPUT) {
        STATE(line).output = 1;
        STATE(line).level = default_val != 0;
    }
    STATE(line).requested = 1;
    return 0;
}

void gpiod_line_release(struct gpiod_line *line) {
    STATE(line).requested = 0;
}

int gpiod_line_get_value(struct gpiod_line *line) {
    if (!STATE(line).requested) {
        errno = EPERM;
        return -1;
    }
    return STATE(line).level;
}

int gpiod_line_set_value(struct gpiod_line *line, int value) {
    if (!STATE(line).requested || !STATE(line).output) {
        errno = EPERM;
        return -1;
    }
    STATE(line).level = value != 0;
    return 0;
}

void gpiod_line_close_chip(struct gpiod_line *line) {
    free(line->chip);
}
