/*
 * libmp4-jni: MP4 'moov' parser and sample iterator behind
 * com.dallania.media.format.mp4.Mp4Jni and Mp4ExtractorJni.
 *
 * OpenNative copies the moov box out of a direct ByteBuffer (the buffer may
 * also hold top-level boxes before it, e.g. ftyp), parses it and returns a
 * handle (a long[1] holding the native pointer; closing zeroes it, so a
 * second close is harmless). GetMoovNative turns the parsed data into
 * TreeMaps. The extractor walks the sample tables of the enabled tracks in
 * file-offset order. All multi-byte fields are big-endian.
 *
 * Maps (String keys):
 *   moov:   tracks ArrayList<TreeMap>, timescale Integer (mvhd), duration Long (mvhd)
 *   track:  trackid, flag (tkhd flags), duration (tkhd, movie timescale),
 *           timescale (mdhd) - all Long; handler byte[4];
 *           sampleentries ArrayList<TreeMap>; stts/ctts (count,value pairs),
 *           stsc (first_chunk,samples_per_chunk,desc_index triples),
 *           stsz (one size per sample), stco (chunk offsets, also co64) - long[]
 *   entry:  mediatype byte[4], objectTypeIndication Integer (0 without esds),
 *           mediaconfigname byte[4] + mediaconfig byte[] (avcC body or esds
 *           DecoderSpecificInfo, absent if none); video: width, height Integer;
 *           audio: channelcount Integer, samplerate Long
 *   sample: dts, ctsoffset, duration (track ticks), offset (file byte offset),
 *           size (bytes) - Long; seekable (0/1), index (track index) - Integer
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FOURCC(a, b, c, d) \
	((uint32_t)(a) << 24 | (uint32_t)(b) << 16 | (uint32_t)(c) << 8 | (uint32_t)(d))
#define MAX_SAMPLES (1u << 24) /* per track; larger tables are rejected */

typedef struct { const uint8_t *p; size_t n; } span;

typedef struct {
	uint32_t type;        /* sample entry 4cc: avc1, mp4a, tx3g, ... */
	uint32_t config_name; /* avcC / esds, 0 if none */
	span config;          /* avcC body or DecoderSpecificInfo, p NULL if none */
	int kind;             /* 1 visual, 2 audio, 0 other */
	int oti, width, height, channels;
	int64_t samplerate;
} entry;

typedef struct {
	uint64_t off;
	int64_t dts;
	int32_t cto;
	uint32_t dur, size;
	uint8_t sync;
} sample;

typedef struct {
	uint32_t id, flags, timescale, handler;
	uint64_t duration; /* tkhd, movie timescale */
	entry *entries;
	uint32_t nentries;
	span stts, ctts, stss, stsc, stsz, stco; /* table bodies after the count */
	uint32_t n_stts, n_ctts, n_stss, n_stsc, n_stsz, n_stco;
	uint32_t fixed_size;
	int co64, has_stss;
	sample *s;
	uint32_t ns;
} track;

typedef struct {
	int refs;
	uint8_t *data; /* private copy of the moov box; spans point into it */
	uint32_t timescale;
	uint64_t duration;
	track *t;
	uint32_t nt;
} mp4;

typedef struct {
	mp4 *m;
	uint8_t *enabled;
	uint32_t *cur;
} extractor;

/* ---------------------------------------------------------------- parsing */

static uint32_t be16(const uint8_t *p) { return (uint32_t)p[0] << 8 | p[1]; }
static uint32_t be32(const uint8_t *p)
{
	return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}
static uint64_t be64(const uint8_t *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }

/* Box at s.p: total size, or 0 if the header is bad or runs past s. */
static size_t box_at(span s, uint32_t *type, span *body)
{
	uint64_t size;
	size_t hdr = 8;
	if (s.n < 8)
		return 0;
	size = be32(s.p);
	*type = be32(s.p + 4);
	if (size == 1) {
		if (s.n < 16)
			return 0;
		size = be64(s.p + 8);
		hdr = 16;
	} else if (size == 0) {
		size = s.n;
	}
	if (size < hdr || size > s.n)
		return 0;
	body->p = s.p + hdr;
	body->n = (size_t)size - hdr;
	return (size_t)size;
}

/* First child of the given type: 1 found, 0 absent, -1 malformed. */
static int child(span s, uint32_t want, span *out)
{
	while (s.n >= 8) {
		uint32_t type;
		span body;
		size_t sz = box_at(s, &type, &body);
		if (!sz)
			return -1;
		if (type == want) {
			*out = body;
			return 1;
		}
		s.p += sz;
		s.n -= sz;
	}
	return 0;
}

static int need(span s, uint32_t want, span *out) { return child(s, want, out) == 1 ? 0 : -1; }

/* Full-box table: version/flags, entry count, count entries of esize bytes. */
static int table(span box, size_t esize, span *tab, uint32_t *count)
{
	uint32_t c;
	if (box.n < 8)
		return -1;
	c = be32(box.p + 4);
	if ((box.n - 8) / esize < c)
		return -1;
	tab->p = box.p + 8;
	tab->n = (size_t)c * esize;
	*count = c;
	return 0;
}

/* MPEG-4 descriptor: tag and expandable size; advances s. */
static int descriptor(span *s, int *tag, span *body)
{
	size_t i = 1;
	uint32_t len = 0;
	int k;
	if (s->n < 2)
		return -1;
	*tag = s->p[0];
	for (k = 0; k < 4; k++) {
		uint8_t b;
		if (i >= s->n)
			return -1;
		b = s->p[i++];
		len = len << 7 | (b & 0x7f);
		if (!(b & 0x80))
			break;
	}
	if (len > s->n - i)
		return -1;
	body->p = s->p + i;
	body->n = len;
	s->p += i + len;
	s->n -= i + len;
	return 0;
}

/* esds: objectTypeIndication and DecoderSpecificInfo; a bad esds leaves them unset. */
static void parse_esds(span esds, entry *e)
{
	span s, es, dc, dsi;
	size_t o = 3;
	int tag = 0;
	e->config_name = FOURCC('e', 's', 'd', 's');
	if (esds.n < 4)
		return;
	s.p = esds.p + 4;
	s.n = esds.n - 4;
	if (descriptor(&s, &tag, &es) || tag != 3 || es.n < 3)
		return;
	if (es.p[2] & 0x80)
		o += 2;
	if (es.p[2] & 0x40) {
		if (o >= es.n)
			return;
		o += 1 + es.p[o];
	}
	if (es.p[2] & 0x20)
		o += 2;
	if (o > es.n)
		return;
	s.p = es.p + o;
	s.n = es.n - o;
	do {
		if (descriptor(&s, &tag, &dc))
			return;
	} while (tag != 4);
	if (dc.n < 13)
		return;
	e->oti = dc.p[0];
	s.p = dc.p + 13;
	s.n = dc.n - 13;
	while (s.n && !descriptor(&s, &tag, &dsi)) {
		if (tag == 5) {
			e->config = dsi;
			break;
		}
	}
}

static uint32_t bits_at(span s, size_t pos, int count)
{
	uint32_t v = 0;
	for (; count > 0; count--, pos++)
		v = v << 1 | ((pos >> 3) < s.n ? (s.p[pos >> 3] >> (7 - (pos & 7))) & 1 : 0);
	return v;
}

/* AAC AudioSpecificConfig: the sample entry's channelcount/samplerate are
 * template values in MP4 (ffmpeg writes 2 channels for mono), so take them
 * from the DecoderSpecificInfo when it has them. */
static void aac_config(entry *e)
{
	static const int rates[13] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
	                               22050, 16000, 12000, 11025, 8000, 7350 };
	size_t pos = 5;
	uint32_t idx, rate, ch;
	if (e->oti != 0x40 || !e->config.p)
		return;
	if (bits_at(e->config, 0, 5) == 31) /* escaped audio object type */
		pos += 6;
	idx = bits_at(e->config, pos, 4);
	pos += 4;
	if (idx == 15) {
		rate = bits_at(e->config, pos, 24);
		pos += 24;
	} else if (idx < 13) {
		rate = (uint32_t)rates[idx];
	} else {
		return;
	}
	ch = bits_at(e->config, pos, 4);
	if (pos + 4 > e->config.n * 8)
		return;
	e->samplerate = rate;
	if (ch >= 1 && ch <= 6)
		e->channels = (int)ch;
	else if (ch == 7)
		e->channels = 8;
}

static void parse_entry(uint32_t handler, uint32_t type, span b, entry *e)
{
	span kids = { NULL, 0 }, cfg;
	memset(e, 0, sizeof *e);
	e->type = type;
	if (handler == FOURCC('v', 'i', 'd', 'e')) {
		e->kind = 1;
		if (b.n >= 78) {
			e->width = (int)be16(b.p + 24);
			e->height = (int)be16(b.p + 26);
			kids.p = b.p + 78;
			kids.n = b.n - 78;
		}
		if (child(kids, FOURCC('a', 'v', 'c', 'C'), &cfg) == 1) {
			e->config_name = FOURCC('a', 'v', 'c', 'C');
			e->config = cfg;
		}
	} else if (handler == FOURCC('s', 'o', 'u', 'n')) {
		e->kind = 2;
		if (b.n >= 28) {
			uint32_t version = be16(b.p + 8);
			size_t skip = version == 1 ? 16 : version == 2 ? 36 : 0;
			e->channels = (int)be16(b.p + 16);
			e->samplerate = be32(b.p + 24) >> 16;
			if (version == 2 && b.n >= 44) { /* QuickTime sound description v2 */
				uint64_t bits = be64(b.p + 32);
				double rate;
				memcpy(&rate, &bits, sizeof rate);
				e->samplerate = (int64_t)rate;
				e->channels = (int)be32(b.p + 40);
			}
			if (b.n >= 28 + skip) {
				kids.p = b.p + 28 + skip;
				kids.n = b.n - 28 - skip;
			}
		}
		if (child(kids, FOURCC('e', 's', 'd', 's'), &cfg) == 1) {
			parse_esds(cfg, e);
			aac_config(e);
		}
	}
}

static int parse_track(span trak, track *t)
{
	span tkhd, mdia, mdhd, hdlr, stbl, stsd, box, rest;
	uint32_t i, count;
	if (need(trak, FOURCC('t', 'k', 'h', 'd'), &tkhd) || tkhd.n < 4 ||
	    need(trak, FOURCC('m', 'd', 'i', 'a'), &mdia) ||
	    need(mdia, FOURCC('m', 'd', 'h', 'd'), &mdhd) || mdhd.n < 4 ||
	    need(mdia, FOURCC('h', 'd', 'l', 'r'), &hdlr) || hdlr.n < 12 ||
	    need(mdia, FOURCC('m', 'i', 'n', 'f'), &box) ||
	    need(box, FOURCC('s', 't', 'b', 'l'), &stbl))
		return -1;

	t->flags = be32(tkhd.p) & 0xffffff;
	if (tkhd.p[0] == 1) {
		if (tkhd.n < 36)
			return -1;
		t->id = be32(tkhd.p + 20);
		t->duration = be64(tkhd.p + 28);
	} else {
		if (tkhd.n < 24)
			return -1;
		t->id = be32(tkhd.p + 12);
		t->duration = be32(tkhd.p + 20);
	}
	if (mdhd.p[0] == 1) {
		if (mdhd.n < 24)
			return -1;
		t->timescale = be32(mdhd.p + 20);
	} else {
		if (mdhd.n < 16)
			return -1;
		t->timescale = be32(mdhd.p + 12);
	}
	t->handler = be32(hdlr.p + 8);

	/* stsd: at least one sample entry */
	if (need(stbl, FOURCC('s', 't', 's', 'd'), &stsd) || stsd.n < 8)
		return -1;
	count = be32(stsd.p + 4);
	rest.p = stsd.p + 8;
	rest.n = stsd.n - 8;
	if (count == 0 || count > rest.n / 8)
		return -1;
	t->entries = calloc(count, sizeof(entry));
	if (!t->entries)
		return -1;
	for (i = 0; i < count; i++) {
		uint32_t type;
		size_t sz = box_at(rest, &type, &box);
		if (!sz)
			return -1;
		parse_entry(t->handler, type, box, &t->entries[t->nentries++]);
		rest.p += sz;
		rest.n -= sz;
	}

	/* sample tables */
	if (need(stbl, FOURCC('s', 't', 't', 's'), &box) || table(box, 8, &t->stts, &t->n_stts))
		return -1;
	switch (child(stbl, FOURCC('c', 't', 't', 's'), &box)) {
	case 1: if (table(box, 8, &t->ctts, &t->n_ctts)) return -1; break;
	case -1: return -1;
	}
	switch (child(stbl, FOURCC('s', 't', 's', 's'), &box)) {
	case 1: if (table(box, 4, &t->stss, &t->n_stss)) return -1; t->has_stss = 1; break;
	case -1: return -1;
	}
	if (need(stbl, FOURCC('s', 't', 's', 'c'), &box) || table(box, 12, &t->stsc, &t->n_stsc))
		return -1;
	if (need(stbl, FOURCC('s', 't', 's', 'z'), &box) || box.n < 12)
		return -1;
	t->fixed_size = be32(box.p + 4);
	t->n_stsz = be32(box.p + 8);
	t->stsz.p = box.p + 12;
	t->stsz.n = box.n - 12;
	if (t->n_stsz > MAX_SAMPLES || (!t->fixed_size && t->stsz.n / 4 < t->n_stsz))
		return -1;
	switch (child(stbl, FOURCC('s', 't', 'c', 'o'), &box)) {
	case 1:
		if (table(box, 4, &t->stco, &t->n_stco))
			return -1;
		break;
	case 0:
		if (need(stbl, FOURCC('c', 'o', '6', '4'), &box) || table(box, 8, &t->stco, &t->n_stco))
			return -1;
		t->co64 = 1;
		break;
	default:
		return -1;
	}
	return 0;
}

/* Per-sample table: size, decode time, composition offset, sync flag, file offset. */
static int build_samples(track *t)
{
	uint32_t n = t->n_stsz, i, e, k;
	int64_t dts = 0;
	t->s = calloc(n ? n : 1, sizeof(sample));
	if (!t->s)
		return -1;
	for (i = 0; i < n; i++)
		t->s[i].size = t->fixed_size ? t->fixed_size : be32(t->stsz.p + 4 * (size_t)i);
	for (i = 0, e = 0; e < t->n_stts && i < n; e++) {
		uint32_t cnt = be32(t->stts.p + 8 * (size_t)e), delta = be32(t->stts.p + 8 * (size_t)e + 4);
		for (k = 0; k < cnt && i < n; k++, i++) {
			t->s[i].dts = dts;
			t->s[i].dur = delta;
			dts += delta;
		}
	}
	for (; i < n; i++)
		t->s[i].dts = dts;
	for (i = 0, e = 0; e < t->n_ctts && i < n; e++) {
		uint32_t cnt = be32(t->ctts.p + 8 * (size_t)e);
		int32_t off = (int32_t)be32(t->ctts.p + 8 * (size_t)e + 4);
		for (k = 0; k < cnt && i < n; k++)
			t->s[i++].cto = off;
	}
	if (!t->has_stss) {
		for (i = 0; i < n; i++)
			t->s[i].sync = 1;
	} else {
		for (e = 0; e < t->n_stss; e++) {
			uint32_t num = be32(t->stss.p + 4 * (size_t)e);
			if (num >= 1 && num <= n)
				t->s[num - 1].sync = 1;
		}
	}
	for (i = 0, e = 0; e < t->n_stsc && i < n; e++) {
		uint32_t first = be32(t->stsc.p + 12 * (size_t)e);
		uint32_t per = be32(t->stsc.p + 12 * (size_t)e + 4);
		uint32_t last = t->n_stco, c;
		if (first == 0)
			return -1;
		if (e + 1 < t->n_stsc) {
			uint32_t next = be32(t->stsc.p + 12 * (size_t)(e + 1));
			if (next - 1 < last)
				last = next - 1;
		}
		for (c = first; c <= last && i < n; c++) {
			uint64_t off = t->co64 ? be64(t->stco.p + 8 * (size_t)(c - 1))
			                       : be32(t->stco.p + 4 * (size_t)(c - 1));
			for (k = 0; k < per && i < n; k++, i++) {
				t->s[i].off = off;
				off += t->s[i].size;
			}
		}
	}
	t->ns = i; /* samples that no chunk covers are not served */
	return 0;
}

static void mp4_free(mp4 *m)
{
	uint32_t i;
	if (!m)
		return;
	for (i = 0; i < m->nt; i++) {
		free(m->t[i].entries);
		free(m->t[i].s);
	}
	free(m->t);
	free(m->data);
	free(m);
}

static void mp4_release(mp4 *m)
{
	if (m && __atomic_sub_fetch(&m->refs, 1, __ATOMIC_ACQ_REL) == 0)
		mp4_free(m);
}

/* Finds the moov box in buf (top-level boxes may precede it) and parses it. */
static mp4 *mp4_open(const uint8_t *buf, size_t len, const char **err)
{
	span s = { buf, len }, moov, mvhd, rest, trak;
	uint32_t type;
	size_t sz;
	mp4 *m;

	for (;;) {
		sz = box_at(s, &type, &moov);
		if (!sz) {
			*err = "no complete moov box in buffer";
			return NULL;
		}
		if (type == FOURCC('m', 'o', 'o', 'v'))
			break;
		s.p += sz;
		s.n -= sz;
	}
	m = calloc(1, sizeof *m);
	if (!m || !(m->data = malloc(moov.n ? moov.n : 1))) {
		free(m);
		*err = "out of memory";
		return NULL;
	}
	m->refs = 1;
	memcpy(m->data, moov.p, moov.n);
	moov.p = m->data;

	*err = "malformed mvhd";
	if (need(moov, FOURCC('m', 'v', 'h', 'd'), &mvhd) || mvhd.n < 4)
		goto fail;
	if (mvhd.p[0] == 1) {
		if (mvhd.n < 32)
			goto fail;
		m->timescale = be32(mvhd.p + 20);
		m->duration = be64(mvhd.p + 24);
	} else {
		if (mvhd.n < 20)
			goto fail;
		m->timescale = be32(mvhd.p + 12);
		m->duration = be32(mvhd.p + 16);
	}

	*err = "malformed trak";
	m->t = calloc(moov.n / 8 + 1, sizeof(track)); /* upper bound on box count */
	if (!m->t)
		goto fail;
	rest = moov;
	while (rest.n >= 8) {
		sz = box_at(rest, &type, &trak);
		if (!sz)
			goto fail;
		if (type == FOURCC('t', 'r', 'a', 'k')) {
			track *t = &m->t[m->nt++];
			if (parse_track(trak, t) || build_samples(t))
				goto fail;
		}
		rest.p += sz;
		rest.n -= sz;
	}
	*err = NULL;
	return m;
fail:
	mp4_free(m);
	return NULL;
}

/* Index of the sample to start from for time t (track ticks). */
static uint32_t seek_index(const track *t, int64_t ticks)
{
	uint32_t lo = 0, hi = t->ns; /* first sample with dts > ticks */
	uint32_t i;
	while (lo < hi) {
		uint32_t mid = lo + (hi - lo) / 2;
		if (t->s[mid].dts <= ticks)
			lo = mid + 1;
		else
			hi = mid;
	}
	i = lo ? lo - 1 : 0;
	while (i > 0 && !t->s[i].sync)
		i--;
	return i;
}

/* ------------------------------------------------------------------- JNI */

static jclass c_map, c_list, c_long, c_int, c_longarr;
static jmethodID m_map_init, m_map_put, m_list_init, m_list_add, m_long_of, m_int_of;

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name), global;
	if (!local)
		return NULL;
	global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	(void)reserved;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	if (!(c_map = global_class(env, "java/util/TreeMap")) ||
	    !(c_list = global_class(env, "java/util/ArrayList")) ||
	    !(c_long = global_class(env, "java/lang/Long")) ||
	    !(c_int = global_class(env, "java/lang/Integer")) ||
	    !(c_longarr = global_class(env, "[J")) ||
	    !(m_map_init = (*env)->GetMethodID(env, c_map, "<init>", "()V")) ||
	    !(m_map_put = (*env)->GetMethodID(env, c_map, "put",
	                                      "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) ||
	    !(m_list_init = (*env)->GetMethodID(env, c_list, "<init>", "()V")) ||
	    !(m_list_add = (*env)->GetMethodID(env, c_list, "add", "(Ljava/lang/Object;)Z")) ||
	    !(m_long_of = (*env)->GetStaticMethodID(env, c_long, "valueOf", "(J)Ljava/lang/Long;")) ||
	    !(m_int_of = (*env)->GetStaticMethodID(env, c_int, "valueOf", "(I)Ljava/lang/Integer;")))
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

static void throw_iae(JNIEnv *env, const char *msg)
{
	jclass c;
	if ((*env)->ExceptionCheck(env))
		return;
	c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

static jobject new_handle(JNIEnv *env, void *p)
{
	jlong v = (jlong)(intptr_t)p;
	jlongArray a = (*env)->NewLongArray(env, 1);
	if (a)
		(*env)->SetLongArrayRegion(env, a, 0, 1, &v);
	return a;
}

/* Pointer in a handle, or NULL (null, wrong type or closed). take: zero it. */
static void *handle_ptr(JNIEnv *env, jobject h, int take)
{
	jlong v = 0, zero = 0;
	if (!h || !(*env)->IsInstanceOf(env, h, c_longarr) || (*env)->GetArrayLength(env, h) < 1)
		return NULL;
	(*env)->GetLongArrayRegion(env, h, 0, 1, &v);
	if (take)
		(*env)->SetLongArrayRegion(env, h, 0, 1, &zero);
	return (void *)(intptr_t)v;
}

static jobject box_long(JNIEnv *env, int64_t v)
{
	jobject o = (*env)->CallStaticObjectMethod(env, c_long, m_long_of, (jlong)v);
	return (*env)->ExceptionCheck(env) ? NULL : o;
}

static jobject box_int(JNIEnv *env, int32_t v)
{
	jobject o = (*env)->CallStaticObjectMethod(env, c_int, m_int_of, (jint)v);
	return (*env)->ExceptionCheck(env) ? NULL : o;
}

static jobject bytes(JNIEnv *env, const uint8_t *p, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
	return a;
}

static jobject fourcc(JNIEnv *env, uint32_t v)
{
	uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v };
	return bytes(env, b, 4);
}

/* long[] from a big-endian table of n fields, each w bytes (4 or 8);
 * signed_odd: odd fields are signed 32-bit (ctts offsets); fill: all fields = fill. */
static jobject longs(JNIEnv *env, const uint8_t *p, size_t n, int w, int signed_odd, uint32_t fill)
{
	jlongArray a = (*env)->NewLongArray(env, (jsize)n);
	jlong *v;
	size_t i;
	if (!a || !n)
		return a;
	v = malloc(n * sizeof(jlong));
	if (!v) {
		(*env)->DeleteLocalRef(env, a);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "mp4-jni");
		return NULL;
	}
	for (i = 0; i < n; i++) {
		if (fill)
			v[i] = fill;
		else if (w == 8)
			v[i] = (jlong)be64(p + 8 * i);
		else if (signed_odd && (i & 1))
			v[i] = (int32_t)be32(p + 4 * i);
		else
			v[i] = be32(p + 4 * i);
	}
	(*env)->SetLongArrayRegion(env, a, 0, (jsize)n, v);
	free(v);
	return a;
}

/* map.put(key, val), dropping both local refs. val NULL means an exception is pending. */
static int put(JNIEnv *env, jobject map, const char *key, jobject val)
{
	jstring k;
	jobject old;
	if (!val)
		return -1;
	k = (*env)->NewStringUTF(env, key);
	if (!k) {
		(*env)->DeleteLocalRef(env, val);
		return -1;
	}
	old = (*env)->CallObjectMethod(env, map, m_map_put, k, val);
	if (old)
		(*env)->DeleteLocalRef(env, old);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, val);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int add(JNIEnv *env, jobject list, jobject val)
{
	if (!val)
		return -1;
	(*env)->CallBooleanMethod(env, list, m_list_add, val);
	(*env)->DeleteLocalRef(env, val);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jobject entry_map(JNIEnv *env, const entry *e)
{
	jobject map = (*env)->NewObject(env, c_map, m_map_init);
	if (!map)
		return NULL;
	if (put(env, map, "mediatype", fourcc(env, e->type)) ||
	    put(env, map, "objectTypeIndication", box_int(env, e->oti)) ||
	    (e->config_name && put(env, map, "mediaconfigname", fourcc(env, e->config_name))) ||
	    (e->config.p && put(env, map, "mediaconfig", bytes(env, e->config.p, e->config.n))) ||
	    (e->kind == 1 && (put(env, map, "width", box_int(env, e->width)) ||
	                      put(env, map, "height", box_int(env, e->height)))) ||
	    (e->kind == 2 && (put(env, map, "channelcount", box_int(env, e->channels)) ||
	                      put(env, map, "samplerate", box_long(env, e->samplerate))))) {
		(*env)->DeleteLocalRef(env, map);
		return NULL;
	}
	return map;
}

static jobject track_map(JNIEnv *env, const track *t)
{
	jobject map = (*env)->NewObject(env, c_map, m_map_init), list;
	uint32_t i;
	if (!map)
		return NULL;
	list = (*env)->NewObject(env, c_list, m_list_init);
	if (!list)
		goto fail;
	for (i = 0; i < t->nentries; i++) {
		if (add(env, list, entry_map(env, &t->entries[i]))) {
			(*env)->DeleteLocalRef(env, list);
			goto fail;
		}
	}
	if (put(env, map, "sampleentries", list) ||
	    put(env, map, "trackid", box_long(env, t->id)) ||
	    put(env, map, "flag", box_long(env, t->flags)) ||
	    put(env, map, "duration", box_long(env, (int64_t)t->duration)) ||
	    put(env, map, "timescale", box_long(env, t->timescale)) ||
	    put(env, map, "handler", fourcc(env, t->handler)) ||
	    put(env, map, "stts", longs(env, t->stts.p, 2 * (size_t)t->n_stts, 4, 0, 0)) ||
	    put(env, map, "ctts", longs(env, t->ctts.p, 2 * (size_t)t->n_ctts, 4, 1, 0)) ||
	    put(env, map, "stsc", longs(env, t->stsc.p, 3 * (size_t)t->n_stsc, 4, 0, 0)) ||
	    put(env, map, "stsz", longs(env, t->stsz.p, t->n_stsz, 4, 0, t->fixed_size)) ||
	    put(env, map, "stco", longs(env, t->stco.p, t->n_stco, t->co64 ? 8 : 4, 0, 0)))
		goto fail;
	return map;
fail:
	(*env)->DeleteLocalRef(env, map);
	return NULL;
}

JNIEXPORT jobject JNICALL
Java_com_dallania_media_format_mp4_Mp4Jni_OpenNative(JNIEnv *env, jobject self, jobject buf)
{
	const uint8_t *p;
	jlong cap;
	const char *err;
	mp4 *m;
	jobject h;
	(void)self;
	if (!buf || !(p = (*env)->GetDirectBufferAddress(env, buf)) ||
	    (cap = (*env)->GetDirectBufferCapacity(env, buf)) < 0) {
		throw_iae(env, "mp4-jni: a direct ByteBuffer is required");
		return NULL;
	}
	m = mp4_open(p, (size_t)cap, &err);
	if (!m) {
		throw_iae(env, err);
		return NULL;
	}
	h = new_handle(env, m);
	if (!h)
		mp4_release(m);
	return h;
}

JNIEXPORT jobject JNICALL
Java_com_dallania_media_format_mp4_Mp4Jni_GetMoovNative(JNIEnv *env, jobject self, jobject h)
{
	mp4 *m = handle_ptr(env, h, 0);
	jobject map, list;
	uint32_t i;
	(void)self;
	if (!m) {
		throw_iae(env, "mp4-jni: closed or invalid handle");
		return NULL;
	}
	map = (*env)->NewObject(env, c_map, m_map_init);
	if (!map)
		return NULL;
	list = (*env)->NewObject(env, c_list, m_list_init);
	if (!list)
		goto fail;
	for (i = 0; i < m->nt; i++) {
		if (add(env, list, track_map(env, &m->t[i]))) {
			(*env)->DeleteLocalRef(env, list);
			goto fail;
		}
	}
	if (put(env, map, "tracks", list) ||
	    put(env, map, "timescale", box_int(env, (int32_t)m->timescale)) ||
	    put(env, map, "duration", box_long(env, (int64_t)m->duration)))
		goto fail;
	return map;
fail:
	(*env)->DeleteLocalRef(env, map);
	return NULL;
}

JNIEXPORT void JNICALL
Java_com_dallania_media_format_mp4_Mp4Jni_CloseNative(JNIEnv *env, jobject self, jobject h)
{
	(void)self;
	mp4_release(handle_ptr(env, h, 1));
}

JNIEXPORT jobject JNICALL
Java_com_dallania_media_format_mp4_Mp4ExtractorJni_OpenExtractorNative(JNIEnv *env, jobject self,
                                                                         jobject h)
{
	mp4 *m = handle_ptr(env, h, 0);
	extractor *x;
	jobject r;
	(void)self;
	if (!m) {
		throw_iae(env, "mp4-jni: closed or invalid handle");
		return NULL;
	}
	x = calloc(1, sizeof *x);
	if (!x || !(x->enabled = malloc(m->nt + 1)) || !(x->cur = calloc(m->nt + 1, sizeof(uint32_t)))) {
		if (x)
			free(x->enabled);
		free(x);
		throw_iae(env, "mp4-jni: out of memory");
		return NULL;
	}
	memset(x->enabled, 1, m->nt + 1);
	__atomic_add_fetch(&m->refs, 1, __ATOMIC_ACQ_REL);
	x->m = m;
	r = new_handle(env, x);
	if (!r) {
		mp4_release(m);
		free(x->enabled);
		free(x->cur);
		free(x);
	}
	return r;
}

JNIEXPORT void JNICALL
Java_com_dallania_media_format_mp4_Mp4ExtractorJni_CloseExtractorNative(JNIEnv *env, jobject self,
                                                                          jobject h)
{
	extractor *x = handle_ptr(env, h, 1);
	(void)self;
	if (!x)
		return;
	mp4_release(x->m);
	free(x->enabled);
	free(x->cur);
	free(x);
}

JNIEXPORT void JNICALL
Java_com_dallania_media_format_mp4_Mp4ExtractorJni_EnableTrackNative(JNIEnv *env, jobject self,
                                                                       jobject h, jint track,
                                                                       jboolean enabled)
{
	extractor *x = handle_ptr(env, h, 0);
	(void)self;
	if (!x || track < 0 || (uint32_t)track >= x->m->nt) {
		throw_iae(env, "mp4-jni: bad extractor handle or track index");
		return;
	}
	x->enabled[track] = enabled ? 1 : 0;
}

/* The flag is accepted for the Java signature; every call returns the next sample. */
JNIEXPORT jobject JNICALL
Java_com_dallania_media_format_mp4_Mp4ExtractorJni_NextNative(JNIEnv *env, jobject self, jobject h,
                                                                jboolean flag)
{
	extractor *x = handle_ptr(env, h, 0);
	const sample *s, *best = NULL;
	uint32_t i, bi = 0;
	jobject map;
	(void)self;
	(void)flag;
	if (!x) {
		throw_iae(env, "mp4-jni: closed or invalid extractor handle");
		return NULL;
	}
	for (i = 0; i < x->m->nt; i++) {
		const track *t = &x->m->t[i];
		if (!x->enabled[i] || x->cur[i] >= t->ns)
			continue;
		s = &t->s[x->cur[i]];
		if (!best || s->off < best->off) {
			best = s;
			bi = i;
		}
	}
	if (!best)
		return NULL;
	x->cur[bi]++;
	map = (*env)->NewObject(env, c_map, m_map_init);
	if (!map)
		return NULL;
	if (put(env, map, "dts", box_long(env, best->dts)) ||
	    put(env, map, "ctsoffset", box_long(env, best->cto)) ||
	    put(env, map, "offset", box_long(env, (int64_t)best->off)) ||
	    put(env, map, "size", box_long(env, best->size)) ||
	    put(env, map, "seekable", box_int(env, best->sync)) ||
	    put(env, map, "duration", box_long(env, best->dur)) ||
	    put(env, map, "index", box_int(env, (int32_t)bi))) {
		(*env)->DeleteLocalRef(env, map);
		return NULL;
	}
	return map;
}

/* Every track restarts at the last sync sample whose decode time is <= positionUs. */
JNIEXPORT void JNICALL
Java_com_dallania_media_format_mp4_Mp4ExtractorJni_SeekNative(JNIEnv *env, jobject self, jobject h,
                                                                jlong positionUs, jboolean backward)
{
	extractor *x = handle_ptr(env, h, 0);
	uint32_t i;
	(void)self;
	(void)backward;
	if (!x) {
		throw_iae(env, "mp4-jni: closed or invalid extractor handle");
		return;
	}
	if (positionUs < 0)
		positionUs = 0;
	if (positionUs > (jlong)1 << 50) /* keeps the tick product below 2^63 */
		positionUs = (jlong)1 << 50;
	for (i = 0; i < x->m->nt; i++) {
		const track *t = &x->m->t[i];
		int64_t ticks = positionUs / 1000000 * (int64_t)t->timescale +
		                positionUs % 1000000 * (int64_t)t->timescale / 1000000;
		x->cur[i] = seek_index(t, ticks);
	}
}
