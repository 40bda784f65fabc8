#!/usr/bin/env bash
# Builds example/plugin-app with Debian's Gradle 4.4.1, the Android Gradle plugin 3.0.1 and the
# APM plugin, then shows the calls the plugin put into the transformed classes (javap -c), and
# that the plugin fails without com.android.application and without apm-sdk-config.json.
# Usage: run.sh [all|transform|no-android|no-config]
set -euo pipefail
APP="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$APP/../.." && pwd)"
WHAT="${1:-all}"
BUILD="$APP/build"
SDK="$BUILD/sdk"

# 1. Host tools: Gradle 4.4.1 and the Android SDK (build-tools 29.0.3) from Debian.
if ! command -v gradle >/dev/null || [ ! -d /usr/lib/android-sdk/build-tools ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q gradle android-sdk
fi

# 2. The plugin jar, through the root build, which unpacks the AARs that the plugin's pom names.
mvn -B -q -f "$ROOT/pom.xml" -pl 002_plugin -am package -DskipTests

# 3. SDK folder: Debian's SDK plus platforms/android-16, whose android.jar is
#    com.google.android:android:4.1.1.4 with the JDK's java/** and javax/** added.
if [ ! -f "$SDK/platforms/android-16/android.jar" ]; then
    mvn -B -q dependency:get -Dartifact=com.google.android:android:4.1.1.4 -Dtransitive=false
    mkdir -p "$SDK/platforms/android-16"
    for f in /usr/lib/android-sdk/*; do ln -sfn "$f" "$SDK/$(basename "$f")"; done
    JDK_CLASSES="$BUILD/jdk-classes"
    rm -rf "$JDK_CLASSES" && mkdir -p "$JDK_CLASSES"
    (cd "$JDK_CLASSES" && jimage extract --dir . "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/lib/modules")
    cp ~/.m2/repository/com/google/android/android/4.1.1.4/android-4.1.1.4.jar "$SDK/platforms/android-16/android.jar"
    (cd "$JDK_CLASSES/java.base" && jar uf "$SDK/platforms/android-16/android.jar" java javax)
    rm -rf "$JDK_CLASSES"
    printf 'Pkg.Desc=Android SDK Platform 4.1.2\nPkg.Revision=5\nAndroidVersion.ApiLevel=16\n' > "$SDK/platforms/android-16/source.properties"
    touch "$SDK/platforms/android-16/build.prop"
fi
echo "sdk.dir=$SDK" > "$APP/local.properties"

# 4. Gradle 4.4.1 on JDK 17.
GRADLE_OPTS=""
for p in java.util.concurrent.atomic java.lang java.util java.io java.lang.reflect java.net java.nio sun.nio.ch; do
    GRADLE_OPTS="$GRADLE_OPTS --add-opens=java.base/$p=ALL-UNNAMED"
done
export GRADLE_OPTS
run_gradle() { (cd "$APP" && gradle --no-daemon -q "$@"); }

# Expects a failing build whose output holds the given message.
expect_failure() {
    local message="$1"; shift
    if run_gradle "$@" > "$BUILD/expected-failure.log" 2>&1; then
        echo "FAIL: 'gradle $*' succeeded"; exit 1
    fi
    grep -F "$message" "$BUILD/expected-failure.log" || { cat "$BUILD/expected-failure.log"; echo "FAIL: no '$message'"; exit 1; }
    echo "OK: 'gradle $*' failed with the plugin's message"
}

if [ "$WHAT" = all ] || [ "$WHAT" = transform ]; then
    run_gradle transformClassesWithApmTraceForDebug
    OUT="$BUILD/intermediates/transforms/apmTrace/debug"
    MAIN="$(find "$OUT" -path '*/com/example/apm/MainActivity.class' | head -1)"
    CLASSES="${MAIN%/com/example/apm/MainActivity.class}"
    injected() {
        show() { # class [jar], then the lines of javap -c that name the plugin's targets
            javap -c -p -cp "$1" "$2" | grep -E '^  [a-z].*\(|com/cloud/apm|openConnection|setWebViewClient' ; }
        echo "== MainActivity (trace, focus, URL, WebView)"
        show "$CLASSES" com.example.apm.MainActivity
        echo "== MainActivity\$Plain (focus override added)"
        show "$CLASSES" 'com.example.apm.MainActivity$Plain'
        has() { unzip -Z1 "$1" | grep -Fx "$2" > /dev/null; } # reads all: no SIGPIPE under pipefail
        for jar in $(find "$OUT" -name '*.jar'); do
            if has "$jar" 'okhttp3/OkHttpClient$Builder.class'; then
                echo "== okhttp3.OkHttpClient\$Builder.<init>()"
                javap -c -cp "$jar" 'okhttp3.OkHttpClient$Builder' | sed -n '/public okhttp3.OkHttpClient\$Builder();/,/^$/p' | grep -E 'cloud/apm|addInterceptor'
            fi
            if has "$jar" 'com/squareup/okhttp/OkHttpClient.class'; then
                echo "== com.squareup.okhttp.OkHttpClient.<init>()"
                javap -c -cp "$jar" com.squareup.okhttp.OkHttpClient | sed -n '/public com.squareup.okhttp.OkHttpClient();/,/^$/p' | grep -E 'cloud/apm|interceptors'
            fi
        done
        echo "== method id mapping: $(wc -l < "$BUILD/outputs/apm/debug/methodMapping.txt") ids"
        grep 'com/example/apm' "$BUILD/outputs/apm/debug/methodMapping.txt"
    }
    injected | tee "$BUILD/injected.txt"
    for call in 'MethodAssistant.enter:(I)V' 'MethodAssistant.exit:(I)V' 'MethodAssistant.at:(Landroid/app/Activity;Z)V' \
        'URLConnectionHook.proxy:(Ljava/net/URLConnection;)Ljava/net/URLConnection;' \
        'APMWrapWebViewClient."<init>":(Landroid/webkit/WebViewClient;)V' \
        'APMCapInterceptor."<init>":()V' 'APMOkHttp2Interceptor."<init>":()V'; do
        grep -qF "$call" "$BUILD/injected.txt" || { echo "FAIL: no $call in the transformed classes"; exit 1; }
    done
    echo "OK: all injected calls found"
fi
if [ "$WHAT" = all ] || [ "$WHAT" = no-android ]; then
    expect_failure "Android Application plugin is required." help -PapmNoAndroid
fi
if [ "$WHAT" = all ] || [ "$WHAT" = no-config ]; then
    expect_failure "apm-sdk-config.json is missing" assembleRelease -PapmNoConfig
fi
