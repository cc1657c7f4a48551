/*
 * Stand-in for the app's bundled native codec (libffmpeg.so / libconverter.so), which can't be had.
 * It gives the JNI functions that the Java calls and hands the real work to the ffmpeg and ffprobe
 * programs of the machine:
 *   ffmpegService.naFFmpeg        runs ffmpeg with the service's cmdStr, keeps the progress file
 *                                 "out" up to date, writes ffmpeg's messages to "out1" and ends
 *                                 with the result line "3" + code (1 done, 0 failed, 2 stopped)
 *   ffmpegService.naStop          ends the running ffmpeg
 *   VideoBrowserBgService.naGetVideoLength  the number of video frames of a file, 0 when unknown
 * The files live in pLogPath + "/.ts2/", the folder that FileUtilsStatic.DEFAULT_LOG_DEST_DIR names.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static volatile pid_t g_pid = 0;
static volatile int g_stopped = 0;

/* Starts argv with stdin from /dev/null, stdout into a pipe and stderr into errPath (or
 * /dev/null); returns the read end of the pipe, or -1. */
static int spawn_reading(char **argv, const char *errPath, pid_t *pid) {
    int fds[2];
    posix_spawn_file_actions_t fa;
    if (pipe(fds) != 0)
        return -1;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
    posix_spawn_file_actions_addopen(&fa, 2, errPath ? errPath : "/dev/null",
                                     O_WRONLY | O_CREAT | O_TRUNC, 0644);
    posix_spawn_file_actions_addclose(&fa, fds[0]);
    posix_spawn_file_actions_addclose(&fa, fds[1]);
    int rc = posix_spawnp(pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(fds[1]);
    if (rc != 0) {
        close(fds[0]);
        return -1;
    }
    return fds[0];
}

/* Replaces the first line of the progress file in one step, so a reader never sees half of it. */
static void write_progress(const char *dir, const char *line) {
    char path[4096], tmp[4096];
    snprintf(path, sizeof path, "%sout", dir);
    snprintf(tmp, sizeof tmp, "%sout.tmp", dir);
    FILE *f = fopen(tmp, "w");
    if (!f)
        return;
    fputs(line, f);
    fclose(f);
    rename(tmp, path);
}

JNIEXPORT jint JNICALL Java_roman10_media_ffmpeg_ffmpegService_naFFmpeg(JNIEnv *env, jobject thiz,
                                                                        jint tcp_port, jstring pLogPath) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "cmdStr", "[Ljava/lang/String;");
    jobjectArray cmd = (jobjectArray)(*env)->GetObjectField(env, thiz, fid);
    int n = cmd ? (*env)->GetArrayLength(env, cmd) : 0;
    const char *logPath = (*env)->GetStringUTFChars(env, pLogPath, NULL);
    char dir[4096], errPath[4096], line[64];
    snprintf(dir, sizeof dir, "%s/.ts2/", logPath);
    snprintf(errPath, sizeof errPath, "%sout1", dir);
    (*env)->ReleaseStringUTFChars(env, pLogPath, logPath);

    /* cmdStr[0] is "ffmpeg"; the rest are its arguments */
    char **argv = calloc(n + 6, sizeof(char *));
    int argc = 0;
    argv[argc++] = strdup("ffmpeg");
    argv[argc++] = strdup("-nostdin");
    argv[argc++] = strdup("-progress");
    argv[argc++] = strdup("pipe:1");
    for (int i = 1; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, cmd, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[argc++] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }

    g_stopped = 0;
    pid_t pid;
    int code = 0;
    int fd = spawn_reading(argv, errPath, &pid);
    if (fd >= 0) {
        g_pid = pid;
        FILE *in = fdopen(fd, "r");
        char buf[512];
        long long frame = 0;
        double fps = 0;
        /* ffmpeg's -progress output: key=value lines, each block ending with progress=... */
        while (fgets(buf, sizeof buf, in)) {
            if (strncmp(buf, "frame=", 6) == 0)
                frame = atoll(buf + 6);
            else if (strncmp(buf, "fps=", 4) == 0)
                fps = atof(buf + 4);
            else if (strncmp(buf, "progress=", 9) == 0) {
                snprintf(line, sizeof line, "1%012lld%012lld\n", frame, (long long)fps);
                write_progress(dir, line);
            }
        }
        fclose(in);
        int status = 0;
        waitpid(pid, &status, 0);
        g_pid = 0;
        if (g_stopped)
            code = 2;
        else if (WIFEXITED(status) && WEXITSTATUS(status) == 0)
            code = 1;
    }
    for (int i = 0; i < argc; i++)
        free(argv[i]);
    free(argv);
    snprintf(line, sizeof line, "3%d\n", code);
    write_progress(dir, line);
    return code;
}

JNIEXPORT void JNICALL Java_roman10_media_ffmpeg_ffmpegService_naStop(JNIEnv *env, jobject thiz) {
    g_stopped = 1;
    if (g_pid > 0)
        kill(g_pid, SIGTERM);
}

JNIEXPORT jint JNICALL Java_roman10_media_converter_VideoBrowserBgService_naGetVideoLength(
        JNIEnv *env, jobject thiz, jstring pFilePath) {
    const char *path = (*env)->GetStringUTFChars(env, pFilePath, NULL);
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-count_packets",
                    "-show_entries", "stream=nb_read_packets", "-of", "csv=p=0", (char *)path, NULL};
    pid_t pid;
    int frames = 0;
    int fd = spawn_reading(argv, NULL, &pid);
    (*env)->ReleaseStringUTFChars(env, pFilePath, path);
    if (fd >= 0) {
        char buf[64] = {0};
        FILE *in = fdopen(fd, "r");
        if (fgets(buf, sizeof buf, in))
            frames = atoi(buf);
        fclose(in);
        waitpid(pid, NULL, 0);
    }
    return frames;
}
