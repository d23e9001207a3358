// Stand-in for the servers AiDeal talks to, for tests and the example; not the real service.
// From its own data files (data/<apikey>/config.json, campaign.json, attributes.json) it serves:
//   GET  /api/v1/<apikey>/config.json and /api/v1/<apikey>/campaign.json  (the config/campaign host)
//   socket.io namespace /<apikey>: answers "init" with uuid/usid/sid it makes and keeps per visitor,
//     sends "ReceiveCampaign" with the first attributes.json entry whose triggers hold one of the
//     page's types, and records every event the SDK emits (user_behavior, conversion, ...)
//   POST /api/1/item/  (Rollbar's item endpoint): records the crash report
//   GET  /records  the recorded events, as a JSON array
// Listens on 127.0.0.1, port PORT or an ephemeral one, and prints "listening <port>".
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const DATA = process.env.AIDEAL_DATA || path.join(__dirname, 'data');
const records = [];
const visitors = new Map(); // "apikey/uuid" -> { usid, sids: Set }

function record(apikey, event, data, sid) {
  records.push({ apikey, event, data: data === undefined ? null : data, sid: sid || null, at: Date.now() });
}

function dataFile(apikey, name) {
  const file = path.join(DATA, path.basename(apikey), name);
  return fs.existsSync(file) ? file : null;
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const served = url.pathname.match(/^\/api\/v1\/([^/]+)\/(config|campaign)\.json$/);
  if (req.method === 'GET' && served) {
    const file = dataFile(served[1], served[2] + '.json');
    if (!file) { res.writeHead(404); return res.end(); }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(fs.readFileSync(file));
  }
  if (req.method === 'POST' && url.pathname === '/api/1/item/') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      let item;
      try { item = JSON.parse(body); } catch (e) { res.writeHead(400); return res.end(); }
      const custom = (((item.data || {}).body || {}).custom) || {};
      record(custom.apikey || null, 'item', item);
      const uuid = crypto.randomUUID();
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ err: 0, result: { id: null, uuid } }));
    });
    return;
  }
  if (req.method === 'GET' && url.pathname === '/records') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify(records));
  }
  res.writeHead(404);
  res.end();
});

const io = new Server(server);

io.of(/^\/[^/]+$/).on('connection', (socket) => {
  const apikey = socket.nsp.name.slice(1);
  let sid = null;

  socket.on('init', (data, ack) => {
    const init = typeof data === 'string' ? JSON.parse(data) : (data || {});
    let visitor = init.uuid && visitors.get(apikey + '/' + init.uuid);
    const uuid = visitor ? init.uuid : crypto.randomUUID();
    if (!visitor) {
      visitor = { usid: crypto.randomUUID(), sids: new Set() };
      visitors.set(apikey + '/' + uuid, visitor);
    }
    if (init.usid && init.usid !== visitor.usid) visitor.sids.clear();
    sid = init.sid && visitor.sids.has(init.sid) ? init.sid : crypto.randomUUID();
    visitor.sids.add(sid);
    record(apikey, 'init', init, sid);
    if (typeof ack === 'function') ack({ uuid, usid: visitor.usid, sid });

    const file = dataFile(apikey, 'attributes.json');
    const pageTypes = init.page_types || [];
    const campaign = file && JSON.parse(fs.readFileSync(file, 'utf8'))
      .find((attrs) => (attrs.triggers || []).some((t) => pageTypes.includes(t)));
    if (campaign) socket.emit('ReceiveCampaign', Object.assign({ cronTime: Date.now() }, campaign));
  });

  socket.onAny((event, ...args) => {
    if (event === 'init') return;
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    while (args.length > 1 && args[args.length - 1] == null) args.pop(); // the SDK's absent ack
    record(apikey, event, args.length > 1 ? args : args[0], sid);
    if (ack) ack({ event, received: records.length });
  });
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
