/*
 * libAPMNativeService: native crash dumps and the SIGQUIT (ANR) hook of the exception service.
 * Java is never called from a signal handler: the handlers wake a worker thread that the library
 * attached to the VM, and that thread calls the static Kotlin callback.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <unwind.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <sys/utsname.h>
#include <ucontext.h>

#define CRASH_WAIT_MS 3000
#define MAX_FRAMES 64

/* A thread attached to the VM that calls one static void method each time it is woken. */
typedef struct {
    pthread_t tid;
    int cmd[2], ack[2];
    jclass cls;
    jmethodID mid;
    const char *name;
    int quit;
    volatile int running;
} worker_t;

static const int FATAL[] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL};
#define NFATAL (int)(sizeof(FATAL) / sizeof(FATAL[0]))

static JavaVM *g_vm;
static char *g_process, *g_header, g_kernel[300], g_path[1024];
static long g_gmtoff;
static int g_pid, g_crash_on, g_quit_on;
static pid_t g_catcher;
static volatile sig_atomic_t g_java_crashed, g_dumping;
static struct sigaction g_old[NSIG], g_old_quit;
static worker_t g_crash_w = {.name = "APM-NativeCrash"}, g_quit_w = {.name = "APM-SignalQuit", .quit = 1};
static int *volatile g_null;

/* ---- async-signal-safe output ---- */

static void put(int fd, const char *s) { if (s) write(fd, s, strlen(s)); }

static char *fmt_num(char *p, unsigned long v, int base, int width) {
    char t[24];
    int n = 0;
    do { t[n++] = "0123456789abcdef"[v % base]; v /= base; } while (v || n < width);
    while (n) *p++ = t[--n];
    *p = 0;
    return p;
}

static void put_num(int fd, unsigned long v, int base, int width) {
    char b[24];
    fmt_num(b, v, base, width);
    put(fd, b);
}

/* Writes fmt with its first three %s replaced by a[0..2]. */
static void put_fmt(int fd, const char *fmt, const char **a) {
    const char *s = fmt, *p = fmt;
    int i = 0;
    for (; *p; p++) {
        if (p[0] == '%' && p[1] == 's' && i < 3) {
            write(fd, s, p - s);
            put(fd, a[i++]);
            s = ++p + 1;
        }
    }
    put(fd, s);
}

static const char *sig_name(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGABRT: return "SIGABRT";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        default: return "?";
    }
}

static const char *code_name(int sig, int code) {
    static const char *segv[] = {"SEGV_MAPERR", "SEGV_ACCERR"};
    static const char *bus[] = {"BUS_ADRALN", "BUS_ADRERR", "BUS_OBJERR"};
    static const char *fpe[] = {"FPE_INTDIV", "FPE_INTOVF", "FPE_FLTDIV", "FPE_FLTOVF",
                                "FPE_FLTUND", "FPE_FLTRES", "FPE_FLTINV", "FPE_FLTSUB"};
    static const char *ill[] = {"ILL_ILLOPC", "ILL_ILLOPN", "ILL_ILLADR", "ILL_ILLTRP",
                                "ILL_PRVOPC", "ILL_PRVREG", "ILL_COPROC", "ILL_BADSTK"};
    if (code == SI_USER) return "SI_USER";
    if (code == SI_QUEUE) return "SI_QUEUE";
    if (code == SI_TKILL) return "SI_TKILL";
    if (sig == SIGSEGV && code >= 1 && code <= 2) return segv[code - 1];
    if (sig == SIGBUS && code >= 1 && code <= 3) return bus[code - 1];
    if (sig == SIGFPE && code >= 1 && code <= 8) return fpe[code - 1];
    if (sig == SIGILL && code >= 1 && code <= 8) return ill[code - 1];
    return "?";
}

static uintptr_t context_pc(void *uc) {
    mcontext_t *m = &((ucontext_t *)uc)->uc_mcontext;
#if defined(__x86_64__)
    return m->gregs[REG_RIP];
#elif defined(__i386__)
    return m->gregs[REG_EIP];
#elif defined(__aarch64__)
    return m->pc;
#elif defined(__arm__)
    return m->arm_pc;
#else
    (void)m;
    return 0;
#endif
}

typedef struct { uintptr_t ip[MAX_FRAMES]; int n; } frames_t;

static _Unwind_Reason_Code collect(struct _Unwind_Context *ctx, void *arg) {
    frames_t *f = arg;
    f->ip[f->n++] = _Unwind_GetIP(ctx);
    return f->n < MAX_FRAMES ? _URC_NO_REASON : _URC_END_OF_STACK;
}

/* Frames from the faulting pc on (the handler's own frames are left out when the pc is found). */
static void put_backtrace(int fd, uintptr_t pc) {
    frames_t f = {.n = 0};
    int i = 0, k;
    _Unwind_Backtrace(collect, &f);
    for (k = 0; k < f.n; k++) if (f.ip[k] == pc) { i = k; break; }
    put(fd, "\nbacktrace:\n");
    for (k = 0; i < f.n; i++, k++) {
        Dl_info d;
        int ok = dladdr((void *)f.ip[i], &d) && d.dli_fname;
        put(fd, "    #");
        put_num(fd, k, 10, 2);
        put(fd, " pc ");
        put_num(fd, f.ip[i] - (ok ? (uintptr_t)d.dli_fbase : 0), 16, 16);
        put(fd, "  ");
        put(fd, ok ? d.dli_fname : "<unknown>");
        if (ok && d.dli_sname) {
            put(fd, " (");
            put(fd, d.dli_sname);
            put(fd, "+");
            put_num(fd, f.ip[i] - (uintptr_t)d.dli_saddr, 10, 1);
            put(fd, ")");
        }
        put(fd, "\n");
    }
}

/* "2024-01-02 03:04:05.678+0800", local time from the offset taken at init. */
static void crash_time(char *b) {
    struct timespec ts;
    struct tm tm;
    long off = g_gmtoff < 0 ? -g_gmtoff : g_gmtoff;
    clock_gettime(CLOCK_REALTIME, &ts);
    time_t t = ts.tv_sec + g_gmtoff;
    gmtime_r(&t, &tm);
    b = fmt_num(b, tm.tm_year + 1900, 10, 4); *b++ = '-';
    b = fmt_num(b, tm.tm_mon + 1, 10, 2); *b++ = '-';
    b = fmt_num(b, tm.tm_mday, 10, 2); *b++ = ' ';
    b = fmt_num(b, tm.tm_hour, 10, 2); *b++ = ':';
    b = fmt_num(b, tm.tm_min, 10, 2); *b++ = ':';
    b = fmt_num(b, tm.tm_sec, 10, 2); *b++ = '.';
    b = fmt_num(b, ts.tv_nsec / 1000000, 10, 3);
    *b++ = g_gmtoff < 0 ? '-' : '+';
    b = fmt_num(b, off / 3600, 10, 2);
    fmt_num(b, off % 3600 / 60, 10, 2);
}

static void write_dump(int sig, siginfo_t *si, void *uc) {
    char when[40], tname[17] = {0};
    const char *args[3] = {"native", when, g_kernel};
    int fd = open(g_path, O_CREAT | O_WRONLY | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) return;
    put(fd, "signal ");
    put_num(fd, sig, 10, 1);
    put(fd, " (");
    put(fd, sig_name(sig));
    put(fd, "), code ");
    if (si->si_code < 0) put(fd, "-");
    put_num(fd, si->si_code < 0 ? -si->si_code : si->si_code, 10, 1);
    put(fd, " (");
    put(fd, code_name(sig, si->si_code));
    /* A sent signal has no fault address (si_addr overlaps the sender's pid). */
    put(fd, si->si_code <= 0 ? "), fault addr --------\n" : "), fault addr 0x");
    if (si->si_code > 0) { put_num(fd, (uintptr_t)si->si_addr, 16, 1); put(fd, "\n"); }
    crash_time(when);
    if (g_header) put_fmt(fd, g_header, args);
    prctl(PR_GET_NAME, tname);
    put(fd, "pid: ");
    put_num(fd, g_pid, 10, 1);
    put(fd, ", tid: ");
    put_num(fd, syscall(SYS_gettid), 10, 1);
    put(fd, ", name: ");
    put(fd, tname);
    put(fd, "  >>> ");
    put(fd, g_process);
    put(fd, " <<<\n");
    put_backtrace(fd, context_pc(uc));
    close(fd);
}

static void crash_handler(int sig, siginfo_t *si, void *uc) {
    if (!g_java_crashed && !__sync_lock_test_and_set(&g_dumping, 1)) {
        write_dump(sig, si, uc);
        if (g_crash_w.running && !pthread_equal(pthread_self(), g_crash_w.tid)) {
            struct pollfd p = {.fd = g_crash_w.ack[0], .events = POLLIN};
            write(g_crash_w.cmd[1], "c", 1);
            poll(&p, 1, CRASH_WAIT_MS);
        }
    }
    sigaction(sig, &g_old[sig], NULL);
    /* A fault re-runs the faulting instruction on return; a sent signal is sent again. */
    if (si->si_code <= 0 || sig == SIGABRT) syscall(SYS_tgkill, getpid(), syscall(SYS_gettid), sig);
}

static void quit_handler(int sig, siginfo_t *si, void *uc) {
    int e = errno;
    /* The runtime's signal catcher still gets its SIGQUIT, so the system gets its dump. */
    if (g_catcher > 0) syscall(SYS_tgkill, getpid(), g_catcher, SIGQUIT);
    else if ((g_old_quit.sa_flags & SA_SIGINFO) && g_old_quit.sa_sigaction) g_old_quit.sa_sigaction(sig, si, uc);
    else if (g_old_quit.sa_handler != SIG_DFL && g_old_quit.sa_handler != SIG_IGN) g_old_quit.sa_handler(sig);
    if (g_quit_w.running) write(g_quit_w.cmd[1], "q", 1);
    errno = e;
}

/* ---- worker threads ---- */

static void quit_mask(int how) {
    sigset_t s;
    sigemptyset(&s);
    sigaddset(&s, SIGQUIT);
    pthread_sigmask(how, &s, NULL);
}

static void *worker_main(void *arg) {
    worker_t *w = arg;
    JNIEnv *env;
    JavaVMAttachArgs a = {JNI_VERSION_1_6, (char *)w->name, NULL};
    char c;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void *)&env, &a) != JNI_OK) return NULL;
    if (w->quit) quit_mask(SIG_UNBLOCK);
    for (;;) {
        ssize_t n = read(w->cmd[0], &c, 1);
        if (n < 0 && errno == EINTR) continue;
        if (n != 1 || c == 'x') break;
        (*env)->CallStaticVoidMethod(env, w->cls, w->mid);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        write(w->ack[1], &c, 1);
    }
    if (w->quit) quit_mask(SIG_BLOCK);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Takes the callback class from the calling (Java) thread: FindClass on an attached native thread
 * would not see app classes. Returns 0 with a pending exception when the method is missing. */
static int start_worker(JNIEnv *env, worker_t *w, jobject thiz, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    w->mid = (*env)->GetStaticMethodID(env, cls, method, "()V");
    if (!w->mid) return 0;
    w->cls = (*env)->NewGlobalRef(env, cls);
    if (pipe2(w->cmd, O_CLOEXEC) || pipe2(w->ack, O_CLOEXEC | O_NONBLOCK)) return 0;
    fcntl(w->cmd[1], F_SETFL, O_NONBLOCK);
    w->running = pthread_create(&w->tid, NULL, worker_main, w) == 0;
    return w->running;
}

static void stop_worker(JNIEnv *env, worker_t *w) {
    if (!w->running) return;
    w->running = 0;
    write(w->cmd[1], "x", 1);
    pthread_join(w->tid, NULL);
    close(w->cmd[0]); close(w->cmd[1]); close(w->ack[0]); close(w->ack[1]);
    (*env)->DeleteGlobalRef(env, w->cls);
}

/* ---- JNI entry points ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static char *dup_utf(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_ExceptionService_configService(
        JNIEnv *env, jobject thiz, jstring process, jstring header) {
    struct utsname u;
    free(g_process);
    free(g_header);
    g_process = dup_utf(env, process);
    g_header = dup_utf(env, header);
    if (uname(&u) == 0) snprintf(g_kernel, sizeof(g_kernel), "%s %s %s %s", u.sysname, u.release, u.version, u.machine);
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_interceptors_JavaExceptionInterceptor_setJavaCrashed(
        JNIEnv *env, jobject thiz) {
    g_java_crashed = 1;
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_interceptors_NativeCrashInterceptor_nativeInitNativeCrashDetective(
        JNIEnv *env, jobject thiz, jstring path, jint api_level, jint pid) {
    const char *p;
    struct sigaction sa;
    stack_t ss;
    time_t now = time(NULL);
    struct tm tm;
    int i;
    if (g_crash_on) return;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(g_path, sizeof(g_path), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    g_pid = pid;
    localtime_r(&now, &tm);
    g_gmtoff = tm.tm_gmtoff;
    if (!start_worker(env, &g_crash_w, thiz, "onCrashDumped")) return;
    /* Handlers run on an alternate stack, so a stack overflow can still be dumped. */
    if (sigaltstack(NULL, &ss) == 0 && (ss.ss_flags & SS_DISABLE)) {
        ss.ss_size = 64 * 1024;
        ss.ss_sp = malloc(ss.ss_size);
        ss.ss_flags = 0;
        sigaltstack(&ss, NULL);
    }
    memset(&sa, 0, sizeof(sa));
    sigfillset(&sa.sa_mask);
    sa.sa_sigaction = crash_handler;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (i = 0; i < NFATAL; i++) sigaction(FATAL[i], &sa, &g_old[FATAL[i]]);
    g_crash_on = 1;
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_interceptors_NativeCrashInterceptor_nativeFreeNativeCrashDetective(
        JNIEnv *env, jobject thiz) {
    int i;
    if (!g_crash_on) return;
    for (i = 0; i < NFATAL; i++) sigaction(FATAL[i], &g_old[FATAL[i]], NULL);
    g_crash_on = 0;
    stop_worker(env, &g_crash_w);
}

static void *crash_now(void *arg) {
    *g_null = 1;
    return arg;
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_interceptors_NativeCrashInterceptor_nativeTestCrash(
        JNIEnv *env, jobject thiz, jint thread) {
    pthread_t t;
    if (!thread) {
        crash_now(NULL);
    } else if (pthread_create(&t, NULL, crash_now, NULL) == 0) {
        pthread_join(t, NULL);
    }
}

/* ART's "Signal Catcher" thread, which takes SIGQUIT with sigwait; 0 when there is none. */
static pid_t find_catcher(void) {
    DIR *d = opendir("/proc/self/task");
    struct dirent *e;
    pid_t r = 0;
    char p[300], comm[32];
    if (!d) return 0;
    while (!r && (e = readdir(d))) {
        FILE *f;
        if (e->d_name[0] == '.') continue;
        snprintf(p, sizeof(p), "/proc/self/task/%s/comm", e->d_name);
        if (!(f = fopen(p, "re"))) continue;
        if (fgets(comm, sizeof(comm), f) && strncmp(comm, "Signal Catcher", 14) == 0) r = atoi(e->d_name);
        fclose(f);
    }
    closedir(d);
    return r;
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_interceptors_SignalAnrInterceptor_nativeInitSignalAnrDetective(
        JNIEnv *env, jobject thiz) {
    struct sigaction sa;
    if (g_quit_on) return;
    g_catcher = find_catcher();
    memset(&sa, 0, sizeof(sa));
    sigfillset(&sa.sa_mask);
    sa.sa_sigaction = quit_handler;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_RESTART;
    sigaction(SIGQUIT, &sa, &g_old_quit);
    /* The worker unblocks SIGQUIT for itself, as ART blocks it in every thread. */
    if (!start_worker(env, &g_quit_w, thiz, "onSignalQuit")) {
        sigaction(SIGQUIT, &g_old_quit, NULL);
        return;
    }
    g_quit_on = 1;
}

JNIEXPORT void JNICALL Java_com_cloud_apm_services_exception_interceptors_SignalAnrInterceptor_nativeFreeSignalAnrDetective(
        JNIEnv *env, jobject thiz) {
    if (!g_quit_on) return;
    stop_worker(env, &g_quit_w);
    sigaction(SIGQUIT, &g_old_quit, NULL);
    g_quit_on = 0;
}
