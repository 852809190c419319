/*
 * pty: runs a command on a new pseudo-terminal of PTY_ROWS x PTY_COLUMNS (24 x 80 when unset) and
 * relays this process's stdin to the terminal and the terminal's output to stdout.
 * Usage: pty command [argument...]   (LocalTerminalAdapter runs "pty sh -p -")
 */
#define _XOPEN_SOURCE 600
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

static int env_size(const char *name, int fallback) {
    const char *value = getenv(name);
    return value != NULL && atoi(value) > 0 ? atoi(value) : fallback;
}

/* Copies one read from one descriptor to the other: 0 at end of input or on an error. */
static int relay(int from, int to) {
    char buffer[4096];
    ssize_t count = read(from, buffer, sizeof buffer);
    if (count < 0) return errno == EINTR || errno == EAGAIN;
    for (ssize_t done = 0; done < count;) {
        ssize_t written = write(to, buffer + done, count - done);
        if (written < 0 && errno != EINTR) return 0;
        if (written > 0) done += written;
    }
    return count > 0;
}

int main(int argc, char **argv) {
    if (argc < 2) {
        fprintf(stderr, "usage: %s command [argument...]\n", argv[0]);
        return 2;
    }
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) {
        perror("pty");
        return 1;
    }
    struct winsize size = {0};
    size.ws_row = env_size("PTY_ROWS", 24);
    size.ws_col = env_size("PTY_COLUMNS", 80);
    ioctl(master, TIOCSWINSZ, &size);
    const char *slave_name = ptsname(master);

    pid_t child = fork();
    if (child < 0) {
        perror("fork");
        return 1;
    }
    if (child == 0) {
        setsid();
        int slave = open(slave_name, O_RDWR);
        if (slave < 0) {
            perror(slave_name);
            _exit(1);
        }
        ioctl(slave, TIOCSCTTY, 0);
        dup2(slave, 0);
        dup2(slave, 1);
        dup2(slave, 2);
        if (slave > 2) close(slave);
        close(master);
        execvp(argv[1], argv + 1);
        perror(argv[1]);
        _exit(127);
    }

    /* Output is relayed until the terminal closes (the command ended); stdin until its end. */
    struct pollfd fds[2] = {{master, POLLIN, 0}, {0, POLLIN, 0}};
    for (;;) {
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (fds[0].revents != 0 && !relay(master, 1)) break;
        if (fds[1].revents != 0 && !relay(0, master)) fds[1].fd = -1;
    }
    int status = 0;
    waitpid(child, &status, 0);
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
