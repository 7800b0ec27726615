/* Stand-in for the vendor's native traffic-light engine liblight.so (JNI of com.aldanix.light.LightHandler). */
/*
 * It needs none of the vendor's data: it keeps the last position given to nativeUpdateGeoPos and a
 * table of signalised crossings read from a text file (LIGHT_CROSSINGS_FILE, set by the build), and
 * answers nativeGetLightInfo with the crossing ahead: the nearest one within RANGE_M whose approach
 * angle matches the heading and which lies in front, its distance by haversine and its light phase
 * from the cycle and the clock. Interval answers are plain.
 *
 * nativeGetGuideInfo answers for the crossing ahead at the last fix's speed: guideState bits 0-1 the
 * speed advice (1 hold: green on arrival, 3 speed up: green on arrival at the speed limit, 2 slow
 * down: else; 0 below 5 km/h), bit 2 while the crossing is on a green-wave run and the config's
 * green_wave is 1. ttsMsg is a prompt once when its moment comes, "" otherwise: within ANNOUNCE_M
 * 请减速等灯 (advice 2) or, at tts_level 2 and up, 路口绿灯可过 (advice 1); with safe_alert 1, less than
 * ALERT_S seconds before the line and still no green on arrival, 当前车速已无法过灯，请减速等灯; waiting
 * within WAIT_M when the red turns green, 噔噔，请起步 (tts_level 2 and up) or 请起步. tts_level -1 says
 * nothing. The table holds one straight-on phase per approach, so the left-turn prompts never come.
 * nativeGetGWInfo answers for a crossing ahead on a green-wave run (crossings.txt's gw column, in
 * travel order): its id and names, crossings, the index of the one ahead, the speeds at which a car
 * leaving each crossing as its green starts meets the next one's green, and how many of the run's
 * crossings from here the car meets green at its speed.
 *
 * Units (as LightController passes them): lon/lat degrees x 1e6 (WGS84), speed km/h, angle degrees
 * clockwise from north, accuracy and altitude metres, timestamp epoch ms. End times are epoch ms.
 * Status values are LightConstant.RET_*: 0 normal, 2 not initialised, 8 no position yet.
 * It writes a day log under <dataDir>/log (init, config, route, prompts, destroy).
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#ifndef LIGHT_CROSSINGS_FILE
#define LIGHT_CROSSINGS_FILE "stubs/engine/crossings.txt"
#endif

#define VERSION "1.0.0-standin"
#define MAX_CROSSINGS 256
#define MAX_LANES 16
#define RANGE_M 1000.0      /* how far ahead a crossing is reported */
#define ANGLE_TOL 45.0      /* heading vs approach angle */
#define MOVING_KMH 5        /* slower is waiting */
#define ANNOUNCE_M 200.0    /* the advice is spoken from here */
#define ALERT_S 4.0         /* the safety alert: seconds left to the line */
#define WAIT_M 50.0         /* a car waiting at the light */
#define MAX_WAVES 16

#define RET_SUCCESS 0
#define RET_NOT_INIT 2
#define RET_GPS_MATCH_ERROR 8
#define LIGHT_STATE_RED 1
#define LIGHT_STATE_GREEN 2
#define LIGHT_STATE_YELLOW 3
#define FLOW_DIR_STRAIGHT 2

typedef struct {
    int lon, lat;               /* degrees x 1e6 */
    int in_angle, spd_limit;
    int red, yellow, green, offset; /* seconds */
    int lanes[MAX_LANES], lane_cnt;
    int camera;                 /* LightConstant.CAMERA_* at the crossing, 0 none */
    int gw;                     /* id of its green-wave run, 0 none */
} Crossing;

typedef struct {
    int id;
    char name[64], org[64];
} GreenWave;

static Crossing crossings[MAX_CROSSINGS];
static int crossing_cnt = 0;
static GreenWave waves[MAX_WAVES];
static int wave_cnt = 0;
static int guide_cross = -1;    /* the crossing the prompts below belong to */
static int guide_said, guide_light; /* prompts said for it (1 advice, 2 alert), its light at the last poll */
static int inited = 0;
static char data_dir[1024];
static int coord_type = 0;
static char *json_cfg = NULL;
static int has_pos = 0;
static long long pos_time;
static int pos_lon, pos_lat, pos_speed, pos_angle, pos_accuracy, pos_altitude;
static int *route = NULL;       /* lon, lat pairs */
static int route_len = 0;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void log_line(const char *fmt, ...) {
    if (!data_dir[0]) return;
    char path[1200], day[16], stamp[32];
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(day, sizeof day, "%Y%m%d", &tm);
    strftime(stamp, sizeof stamp, "%H:%M:%S", &tm);
    snprintf(path, sizeof path, "%s/log/light_%s.log", data_dir, day);
    FILE *f = fopen(path, "a");
    if (!f) return;
    fprintf(f, "%s ", stamp);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* lon lat in_angle spd_limit red yellow green offset [lanes [camera [gw]]], or gw id name org */
static int load_crossings(const char *file) {
    FILE *f = fopen(file, "r");
    if (!f) return 0;
    char line[512];
    crossing_cnt = 0;
    wave_cnt = 0;
    while (fgets(line, sizeof line, f) && crossing_cnt < MAX_CROSSINGS) {
        double lon, lat;
        char lanes[256] = "-";
        Crossing *c = &crossings[crossing_cnt];
        memset(c, 0, sizeof *c);
        if (line[0] == '#') continue;
        GreenWave *w = &waves[wave_cnt];
        if (wave_cnt < MAX_WAVES && sscanf(line, "gw %d %63s %63s", &w->id, w->name, w->org) == 3) {
            wave_cnt++;
            continue;
        }
        if (sscanf(line, "%lf %lf %d %d %d %d %d %d %255s %d %d", &lon, &lat, &c->in_angle, &c->spd_limit,
                   &c->red, &c->yellow, &c->green, &c->offset, lanes, &c->camera, &c->gw) < 8) continue;
        c->lon = (int) lround(lon * 1e6);
        c->lat = (int) lround(lat * 1e6);
        for (char *p = strtok(lanes, ","); p && strcmp(p, "-") != 0 && c->lane_cnt < MAX_LANES; p = strtok(NULL, ","))
            c->lanes[c->lane_cnt++] = atoi(p);
        crossing_cnt++;
    }
    fclose(f);
    return 1;
}

/* the int value of "key" in the kept config, def when absent */
static int cfg_int(const char *key, int def) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = json_cfg ? strstr(json_cfg, pat) : NULL;
    if (!p) return def;
    p = strchr(p + strlen(pat), ':');
    return p ? atoi(p + 1) : def;
}

static double rad(double d) { return d * M_PI / 180.0; }

static double haversine_m(int lon1, int lat1, int lon2, int lat2) {
    double p1 = rad(lat1 / 1e6), p2 = rad(lat2 / 1e6);
    double dp = p2 - p1, dl = rad((lon2 - lon1) / 1e6);
    double a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    return 2 * 6371008.8 * asin(sqrt(a));
}

static double bearing_deg(int lon1, int lat1, int lon2, int lat2) {
    double p1 = rad(lat1 / 1e6), p2 = rad(lat2 / 1e6), dl = rad((lon2 - lon1) / 1e6);
    double b = atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)) * 180.0 / M_PI;
    return fmod(b + 360.0, 360.0);
}

static double angle_diff(double a, double b) {
    double d = fabs(fmod(a - b, 360.0));
    return d > 180.0 ? 360.0 - d : d;
}

/* the nearest crossing ahead, or -1 */
static int crossing_ahead(double *dist) {
    int best = -1;
    for (int i = 0; i < crossing_cnt; i++) {
        Crossing *c = &crossings[i];
        double d = haversine_m(pos_lon, pos_lat, c->lon, c->lat);
        if (d > RANGE_M || d < 1.0) continue;
        if (angle_diff(pos_angle, c->in_angle) > ANGLE_TOL) continue;
        if (angle_diff(pos_angle, bearing_deg(pos_lon, pos_lat, c->lon, c->lat)) >= 90.0) continue;
        if (best < 0 || d < *dist) {
            best = i;
            *dist = d;
        }
    }
    return best;
}

/* the light state of c at epoch ms t: the cycle runs green, yellow, red from epoch second offset */
static int light_at(Crossing *c, long long t) {
    long long g = c->green * 1000LL, y = c->yellow * 1000LL, cycle = g + y + c->red * 1000LL;
    if (cycle <= 0) return 0;
    long long pos = ((t - c->offset * 1000LL) % cycle + cycle) % cycle;
    return pos < g ? LIGHT_STATE_GREEN : pos < g + y ? LIGHT_STATE_YELLOW : LIGHT_STATE_RED;
}

/* ms to drive dist metres at kmh */
static long long drive_ms(double dist, int kmh) { return (long long) (dist * 3600.0 / kmh); }

/* speed advice for crossing c dist metres ahead: 1 hold, 3 speed up, 2 slow down, 0 waiting */
static int advice(Crossing *c, double dist, long long now) {
    if (pos_speed < MOVING_KMH) return 0;
    if (light_at(c, now + drive_ms(dist, pos_speed)) == LIGHT_STATE_GREEN) return 1;
    if (c->spd_limit > pos_speed && light_at(c, now + drive_ms(dist, c->spd_limit)) == LIGHT_STATE_GREEN) return 3;
    return 2;
}

static jobject new_object(JNIEnv *env, const char *cls_name, jclass *out_cls) {
    jclass cls = (*env)->FindClass(env, cls_name);
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (out_cls) *out_cls = cls;
    return (*env)->NewObject(env, cls, ctor);
}

static void set_int(JNIEnv *env, jobject o, jclass cls, const char *name, int v) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"), v);
}

static void set_long(JNIEnv *env, jobject o, jclass cls, const char *name, long long v) {
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, cls, name, "J"), (jlong) v);
}

/* the straight-on phase of crossing c now: cycle green, yellow, red from epoch second offset */
static jobject make_phase(JNIEnv *env, Crossing *c, long long now) {
    jclass cls;
    jobject ph = new_object(env, "com/aldanix/light/bean/LightPhase", &cls);
    long long dur[3] = {c->green * 1000LL, c->yellow * 1000LL, c->red * 1000LL};
    int state[3] = {LIGHT_STATE_GREEN, LIGHT_STATE_YELLOW, LIGHT_STATE_RED};
    long long cycle = dur[0] + dur[1] + dur[2];
    if (cycle <= 0) return ph;
    long long pos = ((now - c->offset * 1000LL) % cycle + cycle) % cycle;
    int i = 0;
    long long end = dur[0];
    while (pos >= end) end += dur[++i];
    int n = (i + 1) % 3;
    if (dur[n] == 0) n = (n + 1) % 3;
    set_int(env, ph, cls, "flowDir", FLOW_DIR_STRAIGHT);
    set_int(env, ph, cls, "curState", state[i]);
    set_long(env, ph, cls, "curEndTime", now + end - pos);
    set_int(env, ph, cls, "nextState", state[n]);
    set_long(env, ph, cls, "nextEndTime", now + end - pos + dur[n]);
    return ph;
}

static jobject make_cross(JNIEnv *env, Crossing *c, int dist, long long now) {
    jclass cls;
    jobject ct = new_object(env, "com/aldanix/light/bean/CrossTli", &cls);
    set_int(env, ct, cls, "lon", c->lon);
    set_int(env, ct, cls, "lat", c->lat);
    set_int(env, ct, cls, "inAngle", c->in_angle);
    set_int(env, ct, cls, "lightType", 1);
    set_int(env, ct, cls, "dist", dist);
    set_int(env, ct, cls, "spdLimit", c->spd_limit);

    jclass phase_cls = (*env)->FindClass(env, "com/aldanix/light/bean/LightPhase");
    jobjectArray phases = (*env)->NewObjectArray(env, 1, phase_cls, NULL);
    (*env)->SetObjectArrayElement(env, phases, 0, make_phase(env, c, now));
    (*env)->SetObjectField(env, ct, (*env)->GetFieldID(env, cls, "phases", "[Lcom/aldanix/light/bean/LightPhase;"), phases);

    jintArray lanes = (*env)->NewIntArray(env, c->lane_cnt);
    (*env)->SetIntArrayRegion(env, lanes, 0, c->lane_cnt, c->lanes);
    (*env)->SetObjectField(env, ct, (*env)->GetFieldID(env, cls, "guidelane", "[I"), lanes);

    /* the crossing's camera, reported while the camera setting is on */
    int cam = c->camera > 0 && cfg_int("camera", 0) == 1;
    jclass ev_cls = (*env)->FindClass(env, "com/aldanix/light/bean/TrafficEvent");
    jobjectArray events = (*env)->NewObjectArray(env, cam, ev_cls, NULL);
    if (cam) {
        jobject ev = new_object(env, "com/aldanix/light/bean/TrafficEvent", NULL);
        set_int(env, ev, ev_cls, "lon", c->lon);
        set_int(env, ev, ev_cls, "lat", c->lat);
        set_int(env, ev, ev_cls, "type", c->camera);
        set_int(env, ev, ev_cls, "dist", 0);
        set_int(env, ev, ev_cls, "spdLimit", c->spd_limit);
        (*env)->SetObjectArrayElement(env, events, 0, ev);
    }
    (*env)->SetObjectField(env, ct, (*env)->GetFieldID(env, cls, "events", "[Lcom/aldanix/light/bean/TrafficEvent;"), events);
    return ct;
}

JNIEXPORT jstring JNICALL Java_com_aldanix_light_LightHandler_nativeGetVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jboolean JNICALL Java_com_aldanix_light_LightHandler_nativeInit(JNIEnv *env, jobject thiz, jstring dataDir,
                                                                          jlong handle, jint coordType, jstring apiKey) {
    if (!dataDir) return JNI_FALSE;
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    snprintf(data_dir, sizeof data_dir, "%s", dir);
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    char log_dir[1100];
    snprintf(log_dir, sizeof log_dir, "%s/log", data_dir);
    mkdir(data_dir, 0755);
    mkdir(log_dir, 0755);
    coord_type = coordType;
    has_pos = 0;
    guide_cross = -1;
    if (!load_crossings(LIGHT_CROSSINGS_FILE)) {
        log_line("init failed: cannot read %s", LIGHT_CROSSINGS_FILE);
        inited = 0;
        return JNI_FALSE;
    }
    inited = 1;
    log_line("init %s coordType=%d crossings=%d", VERSION, coord_type, crossing_cnt);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_aldanix_light_LightHandler_nativeSetRoute(JNIEnv *env, jobject thiz,
                                                                              jobjectArray points, jint len) {
    int n = points ? (*env)->GetArrayLength(env, points) : 0;
    if (len < n) n = len;
    free(route);
    route = n > 0 ? malloc(sizeof(int) * 2 * n) : NULL;
    route_len = 0;
    if (n > 0) {
        jclass cls = (*env)->FindClass(env, "com/aldanix/light/bean/LLPoint");
        jfieldID lon = (*env)->GetFieldID(env, cls, "lon", "I"), lat = (*env)->GetFieldID(env, cls, "lat", "I");
        for (int i = 0; i < n; i++) {
            jobject p = (*env)->GetObjectArrayElement(env, points, i);
            if (!p) continue;
            route[2 * route_len] = (*env)->GetIntField(env, p, lon);
            route[2 * route_len + 1] = (*env)->GetIntField(env, p, lat);
            route_len++;
            (*env)->DeleteLocalRef(env, p);
        }
    }
    log_line("route points=%d", route_len);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_aldanix_light_LightHandler_nativeUpdateGeoPos(JNIEnv *env, jobject thiz,
        jlong timestamp, jint lon, jint lat, jint speed, jint angle, jint accuracy, jint altitude) {
    if (!inited) return JNI_FALSE;
    pos_time = timestamp;
    pos_lon = lon;
    pos_lat = lat;
    pos_speed = speed;
    pos_angle = angle;
    pos_accuracy = accuracy;
    pos_altitude = altitude;
    has_pos = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_aldanix_light_LightHandler_nativeDestroy(JNIEnv *env, jobject thiz) {
    log_line("destroy");
    inited = 0;
    has_pos = 0;
    crossing_cnt = 0;
    free(route);
    route = NULL;
    route_len = 0;
}

JNIEXPORT jobject JNICALL Java_com_aldanix_light_LightHandler_nativeGetLightInfo(JNIEnv *env, jobject thiz) {
    jclass cls;
    jobject res = new_object(env, "com/aldanix/light/bean/LightInfoResult", &cls);
    jclass cross_cls = (*env)->FindClass(env, "com/aldanix/light/bean/CrossTli");
    double dist = 0;
    int idx = inited && has_pos ? crossing_ahead(&dist) : -1;
    jobjectArray arr = (*env)->NewObjectArray(env, idx >= 0 ? 1 : 0, cross_cls, NULL);
    if (idx >= 0)
        (*env)->SetObjectArrayElement(env, arr, 0, make_cross(env, &crossings[idx], (int) lround(dist), now_ms()));
    set_int(env, res, cls, "status", !inited ? RET_NOT_INIT : !has_pos ? RET_GPS_MATCH_ERROR : RET_SUCCESS);
    (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, cls, "crossTlis", "[Lcom/aldanix/light/bean/CrossTli;"), arr);
    return res;
}

JNIEXPORT jobject JNICALL Java_com_aldanix_light_LightHandler_nativeGetGWInfo(JNIEnv *env, jobject thiz) {
    jclass cls;
    jobject res = new_object(env, "com/aldanix/light/bean/GWInfoResult", &cls);
    set_int(env, res, cls, "status", inited ? RET_SUCCESS : RET_NOT_INIT);
    double dist = 0;
    int idx = inited && has_pos ? crossing_ahead(&dist) : -1;
    if (idx < 0 || !crossings[idx].gw || cfg_int("green_wave", 0) != 1) return res;
    int id = crossings[idx].gw, cnt = 0, cross_idx = 0, green = 0, prev = -1;
    double lo = 0, hi = crossings[idx].spd_limit, at = dist;
    long long now = now_ms();
    for (int i = 0; i < crossing_cnt; i++) {
        Crossing *c = &crossings[i];
        if (c->gw != id) continue;
        if (prev >= 0) {
            /* leaving prev as its green starts, the car meets c's green after dt..dt+green s */
            Crossing *p = &crossings[prev];
            double len = haversine_m(p->lon, p->lat, c->lon, c->lat);
            int cycle = c->green + c->yellow + c->red, dt = ((c->offset - p->offset) % cycle + cycle) % cycle;
            lo = fmax(lo, len * 3.6 / (dt + c->green));
            hi = fmin(hi, fmin(dt ? len * 3.6 / dt : hi, c->spd_limit));
            if (i > idx) at += len;
        }
        if (i == idx) cross_idx = cnt;
        if (i >= idx && pos_speed >= MOVING_KMH && light_at(c, now + drive_ms(at, pos_speed)) == LIGHT_STATE_GREEN) green++;
        cnt++;
        prev = i;
    }
    set_int(env, res, cls, "gwId", id);
    set_int(env, res, cls, "crossCnt", cnt);
    set_int(env, res, cls, "crossIdx", cross_idx);
    set_int(env, res, cls, "minSpeed", (int) ceil(lo));
    set_int(env, res, cls, "maxSpeed", (int) floor(hi));
    set_int(env, res, cls, "greenCnt", green);
    for (int i = 0; i < wave_cnt; i++) {
        if (waves[i].id != id) continue;
        (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, cls, "gwName", "Ljava/lang/String;"), (*env)->NewStringUTF(env, waves[i].name));
        (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, cls, "gwOrgName", "Ljava/lang/String;"), (*env)->NewStringUTF(env, waves[i].org));
    }
    return res;
}

JNIEXPORT jobject JNICALL Java_com_aldanix_light_LightHandler_nativeGetIntervalInfo(JNIEnv *env, jobject thiz) {
    jclass cls;
    jobject res = new_object(env, "com/aldanix/light/bean/IntervalInfoResult", &cls);
    set_int(env, res, cls, "status", inited ? RET_SUCCESS : RET_NOT_INIT);
    return res;
}

JNIEXPORT jobject JNICALL Java_com_aldanix_light_LightHandler_nativeGetGuideInfo(JNIEnv *env, jobject thiz) {
    jclass cls;
    jobject res = new_object(env, "com/aldanix/light/bean/GuideInfoResult", &cls);
    set_int(env, res, cls, "status", inited ? RET_SUCCESS : RET_NOT_INIT);
    double dist = 0;
    int idx = inited && has_pos ? crossing_ahead(&dist) : -1;
    long long now = now_ms();
    int light = idx >= 0 ? light_at(&crossings[idx], now) : 0;
    if (idx != guide_cross) {
        guide_cross = idx;
        guide_said = 0;
        guide_light = light;
    }
    if (idx < 0) return res;
    Crossing *c = &crossings[idx];
    int adv = advice(c, dist, now), level = cfg_int("tts_level", 2);
    const char *msg = "";
    if (adv == 0) {
        if (dist <= WAIT_M && guide_light == LIGHT_STATE_RED && light == LIGHT_STATE_GREEN) {
            guide_said |= 1;
            msg = level >= 2 ? "噔噔，请起步" : "请起步";
        }
    } else if (!(guide_said & 1) && dist <= ANNOUNCE_M && adv != 3) {
        guide_said |= 1;
        msg = adv == 2 ? "请减速等灯" : level >= 2 ? "路口绿灯可过" : "";
    } else if (!(guide_said & 2) && adv == 2 && cfg_int("safe_alert", 0) == 1 && dist < pos_speed / 3.6 * ALERT_S) {
        guide_said |= 2;
        msg = "当前车速已无法过灯，请减速等灯";
    }
    guide_light = light;
    if (level < 0) msg = "";
    if (*msg) log_line("tts %s", msg);
    set_int(env, res, cls, "guideState", adv | (c->gw && cfg_int("green_wave", 0) == 1) << 2);
    (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, cls, "ttsMsg", "Ljava/lang/String;"), (*env)->NewStringUTF(env, msg));
    return res;
}

JNIEXPORT jboolean JNICALL Java_com_aldanix_light_LightHandler_nativeSetJsonCfg(JNIEnv *env, jobject thiz, jstring cfg) {
    if (!cfg) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, cfg, NULL);
    free(json_cfg);
    json_cfg = strdup(s);
    (*env)->ReleaseStringUTFChars(env, cfg, s);
    log_line("cfg %s", json_cfg);
    return JNI_TRUE;
}
