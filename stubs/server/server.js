// Replacement server standing in for the SDK's REST API (/core/, /core_auth/) and its realtime channel (firebase-server), loopback only, data in memory.
// Usage: node server.js [--rest-port 8765] [--bus-port 8766] [--data data.json] [--ignore-stdin]
//   (or env REST_PORT, BUS_PORT, DATA_FILE, IGNORE_STDIN=1). Prints `READY rest=<port> bus=<port>` once both
//   listen, and `STORED <METHOD> <path> <json>` for each request it stores. The SDK's two URL settings
//   point at http://127.0.0.1:<rest>/core/ and http://127.0.0.1:<rest>/core_auth/ .
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const FirebaseServer = require('firebase-server');

const HOST = '127.0.0.1';

// --name VALUE, --name=VALUE, or the environment variable, else the default.
function option(flag, env, def) {
  const argv = process.argv.slice(2);
  const i = argv.indexOf(flag);
  if (i >= 0 && i + 1 < argv.length) return argv[i + 1];
  const eq = argv.find((a) => a.startsWith(flag + '='));
  if (eq) return eq.slice(flag.length + 1);
  return process.env[env] ? process.env[env] : def;
}
const restPort = Number(option('--rest-port', 'REST_PORT', 8765));
const busPort = Number(option('--bus-port', 'BUS_PORT', 8766));
const dataFile = option('--data', 'DATA_FILE', path.join(__dirname, 'data.json'));
const ignoreStdin = process.argv.includes('--ignore-stdin') || process.env.IGNORE_STDIN === '1';

// ---- data in memory ----
const seed = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const SECRET = seed.bus.secret;
// REST kind -> [id prefix, type name in config-change events]
const KINDS = {
  applications: ['app', 'application'], places: ['place', 'place'], floors: ['floor', 'floor'],
  departments: ['dept', 'department'], inputs: ['input', 'input'], geofences: ['geofence', 'geofence'],
};
const suffix = (id) => Number(String(id).split('-').pop()) || 0;
const db = {
  organizations: seed.organizations, users: seed.users, tokens: new Map(),
  visitors: new Map(), events: [], positions: [], telemetries: [],
};
const counters = { organizations: Math.max(0, ...seed.organizations.map((o) => suffix(o.id))) };
seed.tokens.concat(seed.users).forEach((t) => db.tokens.set(t.token, t));
for (const kind of Object.keys(KINDS)) {
  db[kind] = new Map();
  counters[kind] = 0;
  for (const o of seed[kind] || []) {
    db[kind].set(o.id, Object.assign({ organization_id: seed.organizations[0].id }, o));
    counters[kind] = Math.max(counters[kind], suffix(o.id));
  }
}
const list = (kind, org) => [...db[kind].values()].filter((o) => o.organization_id === org.id);
const orgById = (id) => db.organizations.find((o) => o.id === id);

// Centre of an object as the SDK reads it: place.location, input.data.marker, geofence.area.
function locationOf(kind, o) {
  const point = kind === 'places' ? o.location : kind === 'inputs' ? (o.data || {}).marker : kind === 'geofences' ? o.area : null;
  if (!point || !Number.isFinite(Number(point.lat)) || !Number.isFinite(Number(point.lng))) return null;
  return { lat: Number(point.lat), lng: Number(point.lng) };
}

function haversine(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
}

// A polygon geofence sent without centre and radius, as the SDK sends one, gets them from its
// points: the mean point and the distance to the farthest vertex.
function polygonArea(geofence) {
  const pts = Array.isArray(geofence.polygon) ? geofence.polygon.filter((p) => Array.isArray(p) && p.length >= 2 && Number.isFinite(p[0]) && Number.isFinite(p[1])) : [];
  if (geofence.area || pts.length < 3) return;
  const lat = pts.reduce((s, p) => s + p[0], 0) / pts.length, lng = pts.reduce((s, p) => s + p[1], 0) / pts.length;
  geofence.area = { lat, lng };
  geofence.radius = Math.max(...pts.map((p) => haversine(lat, lng, p[0], p[1])));
}

// ---- realtime channel ----
let bus; // FirebaseServer, set once listening
let busAddress; // http://127.0.0.1:PORT
const b64 = (v) => Buffer.from(JSON.stringify(v)).toString('base64url');

// Custom token (HS256 JWT) signed with the bus secret; firebase-server checks signature and iat/exp.
function busToken(org) {
  const now = Math.floor(Date.now() / 1000);
  const unsigned = b64({ typ: 'JWT', alg: 'HS256' }) + '.' +
    b64({ v: 0, iat: now, exp: now + 365 * 86400, d: { uid: 'org:' + org.id, provider: 'custom', organization_id: org.id } });
  return unsigned + '.' + crypto.createHmac('sha256', SECRET).update(unsigned).digest('base64url');
}
// Each organization has its own subtree of the bus: <busAddress>/<orgId>/global, .../output/<visitorId>.
const orgInfo = (org) => ({ id: org.id, name: org.name, proximiioBusRef: `${busAddress}/${org.id}`, proximiioBusToken: busToken(org) });

let lastEventMs = 0;
function configChange(org, operation, kind, obj) {
  lastEventMs = Math.max(Date.now(), lastEventMs + 1); // strictly increasing: the SDK drops events not after its last one
  const data = { operation, type: KINDS[kind][1], target: obj.id };
  const loc = locationOf(kind, obj);
  if (loc) data.location = loc;
  bus.baseRef.child(`${org.id}/global`).push({ id: crypto.randomUUID(), event: 'config-change', createdAt: new Date(lastEventMs).toISOString(), data });
}

// ---- REST ----
function send(res, status, obj) {
  const body = JSON.stringify(obj === undefined ? {} : obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}
const fail = (res, status, code, message) => send(res, status, { code, message });
const stored = (req, pathname, body) => console.log(`STORED ${req.method} ${pathname}${body === undefined ? '' : ' ' + JSON.stringify(body)}`);
const isObject = (b) => b !== null && typeof b === 'object' && !Array.isArray(b);
const publicUser = (u) => ({ email: u.email, first_name: u.first_name, last_name: u.last_name });

function parseLimit(url) {
  if (!url.searchParams.has('limit')) return Infinity;
  const n = Number(url.searchParams.get('limit'));
  return Number.isInteger(n) && n >= 0 ? n : NaN;
}

function login(req, res, body) {
  const fields = isObject(body) ? body : {};
  const user = db.users.find((x) => x.email.toLowerCase() === String(fields.email || '').trim().toLowerCase() && x.password === fields.password);
  if (!user) return fail(res, 401, 401, 'invalid e-mail or password');
  send(res, 200, { token: user.token, user: publicUser(user), organization: orgInfo(orgById(user.organization_id)) });
}

function register(req, res, pathname, body) {
  const fields = isObject(body) ? body : {};
  const email = String(fields.email || '').trim();
  const company = String(fields.company || '').trim();
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return fail(res, 400, 1011, 'invalid e-mail');
  if (db.users.some((u) => u.email.toLowerCase() === email.toLowerCase())) return fail(res, 409, 1012, 'e-mail already registered');
  if (!fields.password || !company) return fail(res, 400, 1, 'password and company are required');
  if (db.organizations.some((o) => o.name.toLowerCase() === company.toLowerCase())) return fail(res, 409, 1000, 'organization already registered');
  const org = { id: 'org-' + ++counters.organizations, name: company };
  const user = {
    email, password: String(fields.password), token: crypto.randomBytes(16).toString('hex'), first_name: fields.first_name, last_name: fields.last_name,
    country: fields.country, background: fields.background, organization_id: org.id, application_id: null,
  };
  db.organizations.push(org);
  db.users.push(user);
  db.tokens.set(user.token, user);
  stored(req, pathname, Object.assign({}, fields, { password: '***' }));
  send(res, 200, { user: publicUser(user), organization: { id: org.id, name: org.name } });
}

function objectsNear(org, url, res) {
  const numberParam = (name) => (url.searchParams.has(name) ? Number(url.searchParams.get(name)) : NaN);
  const lat = numberParam('search_latitude'), lng = numberParam('search_longitude'), radius = numberParam('search_radius'), limit = parseLimit(url);
  if (![lat, lng, radius, limit].every((v) => !Number.isNaN(v))) return fail(res, 400, 400, 'limit, search_latitude, search_longitude and search_radius must be numbers');
  const near = (kind) => list(kind, org)
    .map((o) => { const point = locationOf(kind, o); return [o, point ? haversine(lat, lng, point.lat, point.lng) : Infinity]; })
    .filter(([, d]) => d <= radius).sort((a, b) => a[1] - b[1]).slice(0, limit).map(([o]) => o);
  const places = near('places');
  const placeIds = new Set(places.map((o) => o.id));
  const floors = list('floors', org).filter((f) => placeIds.has(f.place_id)).slice(0, limit);
  const floorIds = new Set(floors.map((o) => o.id));
  const departments = list('departments', org).filter((d) => placeIds.has(d.place_id) || floorIds.has(d.floor_id)).slice(0, limit);
  send(res, 200, { places, floors, departments, inputs: near('inputs'), geofences: near('geofences') });
}

// GET list / GET one / POST / PUT / DELETE of one kind; every change goes to the bus as config-change.
function crud(req, res, url, org, kind, id, body) {
  const method = req.method;
  const existing = id !== undefined ? db[kind].get(id) : undefined;
  const found = existing && existing.organization_id === org.id;
  if (method === 'GET' && id === undefined) {
    const limit = parseLimit(url);
    if (Number.isNaN(limit)) return fail(res, 400, 400, 'limit must be a non-negative integer');
    return send(res, 200, list(kind, org).slice(0, limit));
  }
  if (id !== undefined && !found && method !== 'POST') return fail(res, 404, 404, `${kind}/${id} not found`);
  if (method === 'GET') return send(res, 200, existing);
  if ((method === 'POST' && id === undefined) || (method === 'PUT' && id !== undefined)) {
    if (!isObject(body)) return fail(res, 400, 400, 'body must be a JSON object');
    const obj = Object.assign({}, body, { id: method === 'POST' ? `${KINDS[kind][0]}-${++counters[kind]}` : id, organization_id: org.id });
    if (kind === 'geofences') polygonArea(obj);
    db[kind].set(obj.id, obj);
    stored(req, url.pathname, body);
    // Answered before the change event, so the SDK knows the id of its own edit when the event comes.
    send(res, 200, obj);
    return configChange(org, method === 'POST' ? 'create' : 'update', kind, obj);
  }
  if (method === 'DELETE' && id !== undefined) {
    db[kind].delete(id);
    stored(req, url.pathname);
    send(res, 200, existing);
    return configChange(org, 'delete', kind, existing);
  }
  fail(res, 405, 405, 'method not allowed');
}

function core(req, res, url, parts, body) {
  const auth = /^Bearer\s+(\S+)\s*$/i.exec(req.headers.authorization || '');
  const session = auth && db.tokens.get(auth[1]);
  const org = session && orgById(session.organization_id);
  if (!org) return fail(res, 401, 401, 'missing or unknown bearer token');
  const [kind, id, extra] = parts;
  const method = req.method;
  if (extra !== undefined) return fail(res, 404, 404, 'not found');
  if (kind === 'current_user' && method === 'GET' && id === undefined) {
    const app = session.application_id ? db.applications.get(session.application_id) || { id: session.application_id } : null;
    const user = db.users.find((u) => u.token === session.token);
    return send(res, 200, { application: app, organization: orgInfo(org), user: user ? publicUser(user) : null });
  }
  if (kind === 'package' && method === 'GET' && id === undefined) return objectsNear(org, url, res);
  if (KINDS[kind]) return crud(req, res, url, org, kind, id, body);
  if (['positions', 'events', 'telemetries'].includes(kind) && id === 'batch' && method === 'POST') {
    if (!Array.isArray(body)) return fail(res, 400, 400, 'batch body must be a JSON array');
    db[kind].push(...body);
    stored(req, url.pathname, body);
    return send(res, 200, { stored: body.length });
  }
  if ((kind === 'events' || kind === 'visitors') && id === undefined && method === 'POST') {
    if (!isObject(body)) return fail(res, 400, 400, 'body must be a JSON object');
    if (kind === 'events') db.events.push(body);
    else db.visitors.set(String(body.id || crypto.randomUUID()), body);
    stored(req, url.pathname, body);
    return send(res, 200, body);
  }
  if (kind === 'positions' && id !== undefined && id !== 'batch' && method === 'DELETE') {
    const before = db.positions.length;
    db.positions = db.positions.filter((p) => !isObject(p) || p.visitor_id !== id);
    stored(req, url.pathname);
    return send(res, 200, { deleted: before - db.positions.length });
  }
  // A run's entry point, not called by the SDK: puts an output entry where the SDK listens
  // (output/<visitorId>), as the service does when its rules fire.
  if (kind === 'outputs' && id !== undefined && method === 'POST') {
    if (!isObject(body) || /[.#$[\]]/.test(id)) return fail(res, 400, 400, 'JSON object body and a valid visitor id required');
    const key = bus.baseRef.child(`${org.id}/output/${id}`).push(body).key;
    stored(req, url.pathname, body);
    return send(res, 200, { key });
  }
  fail(res, 404, 404, 'not found');
}

const rest = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let url, parts, body;
    try {
      url = new URL(req.url, `http://${HOST}`);
      parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
      body = raw.trim() ? JSON.parse(raw) : undefined;
    } catch (e) {
      return fail(res, 400, 400, 'bad path or body is not JSON');
    }
    try {
      if (parts[0] === 'core_auth' && parts.length === 2 && req.method === 'POST') {
        if (parts[1] === 'login') return login(req, res, body);
        if (parts[1] === 'registration') return register(req, res, url.pathname, body);
      }
      if (parts[0] === 'core') return core(req, res, url, parts.slice(1), body);
      fail(res, 404, 404, 'not found');
    } catch (e) {
      console.error(e);
      fail(res, 500, 500, String(e.message));
    }
  });
});

// ---- start and stop ----
const busHttp = http.createServer((req, res) => { res.writeHead(426); res.end(); });
for (const [name, srv] of [['rest', rest], ['bus', busHttp]]) {
  srv.on('error', (e) => { console.error(`${name} server: ${e.message}`); process.exit(1); });
}
let listening = 0;
function started() {
  if (++listening === 2) console.log(`READY rest=${rest.address().port} bus=${busHttp.address().port}`);
}
busHttp.listen(busPort, HOST, () => {
  busAddress = `http://${HOST}:${busHttp.address().port}`;
  // The name is sent to clients as the host to reconnect to, so it must be this address.
  // Starts with the change history of data.json, so a client sees when it is listening.
  bus = new FirebaseServer({ server: busHttp }, `${HOST}:${busHttp.address().port}`, seed.bus.data);
  bus.setAuthSecret(SECRET);
  const own = 'auth != null && auth.organization_id == $org';
  bus.setRules({ rules: { $org: { '.read': own, '.write': own } } });
  rest.listen(restPort, HOST, started);
  started();
});

// Exiting closes both listening sockets and every client connection.
const stop = () => process.exit(0);
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
// A parent that holds our stdin as a pipe and dies takes us down; /dev/null or a terminal is not watched.
try {
  const st = fs.fstatSync(0);
  if (!ignoreStdin && (st.isFIFO() || st.isSocket())) {
    process.stdin.on('end', stop).on('close', stop).on('error', stop).resume();
  }
} catch (e) { /* no stdin */ }
