'use strict';
const $ = (id) => document.getElementById(id);
const text = $('text');
const out = $('out');
const key = 'number-statistics-android-workspace';
let saved = null;
let n = 0;

const show = (line) => { out.textContent += line + '\n'; };
const call = (fields) => {
  const reply = JSON.parse(AndroidNativeHost.request(JSON.stringify(fields)));
  if (!reply.ok) show('失败：' + (reply.code || reply.reason));
  return reply;
};
const save = () => {
  if (call({ action: 'storage.set', key, value: text.value, expected: saved }).ok) saved = text.value;
};

globalThis.AndroidNativePlatform = {
  acceptSharedText(shared, id) { show('收到分享：\n' + shared); call({ action: 'share.ack', id }); },
  receivePricingFile(m) { show('赔率文件（' + m.kind + '）：' + (m.ok ? m.value : m.reason)); },
  licenseStatus(expiresAtMillis, nowMillis) { show('授权到期：' + new Date(expiresAtMillis).toLocaleString()); },
  setVisible(visible) {},
  back() { call({ action: 'app.exit' }); },
  lock() { text.value = ''; out.textContent = ''; },
  receiveStorage(reply) {
    if (reply.id === 'load' && reply.ok) { saved = reply.value; text.value = saved || ''; } else show('存储：' + JSON.stringify(reply));
  },
  receive(m) { show('开奖：' + (m.ok ? m.status + '\n' + m.body : m.code)); }
};
window.__zenrevoVisionApply = (callbackId, value) => { show('识别结果：' + value); };

const actions = {
  paste() {
    const r = call({ action: 'clipboard.read' });
    if (r.ok) { text.setRangeText(r.value, text.selectionStart, text.selectionEnd, 'end'); save(); }
  },
  copy() { call({ action: 'clipboard.write', text: text.value }); },
  import() { call({ action: 'pricing.import', id: 'pricing-' + ++n }); },
  export() { call({ action: 'pricing.export', id: 'pricing-' + ++n, text: text.value }); },
  share() {
    const lines = text.value.split('\n');
    const canvas = document.createElement('canvas');
    canvas.width = 720;
    canvas.height = 40 + lines.length * 32;
    const g = canvas.getContext('2d');
    g.fillStyle = '#fff';
    g.fillRect(0, 0, canvas.width, canvas.height);
    g.fillStyle = '#000';
    g.font = '24px sans-serif';
    lines.forEach((line, i) => g.fillText(line, 20, 44 + i * 32));
    call({ action: 'share.image', dataUrl: canvas.toDataURL('image/png') });
  },
  draw() {
    if (!AndroidNativeHost.draw('draw-' + ++n, JSON.stringify({ url: $('url').value, timeoutMs: 15000 }))) show('读取开奖失败');
  },
  camera() { ZenrevoVision.choose('camera', 'vision-' + ++n); },
  album() { ZenrevoVision.choose('album', 'vision-' + ++n); },
  settings() { ZenrevoVision.settings(); },
  license() {
    const r = call({ action: 'license.info' });
    if (r.ok) show('授权：' + r.state + ' ' + r.message + '\n到期：' + new Date(r.expiresAtMillis).toLocaleString() + '\n设备码：' + r.deviceCode);
  },
  manage() { call({ action: 'license.manage' }); },
  renew() { show('续期：' + call({ action: 'license.renew', text: $('code').value }).reason); },
  exit() { call({ action: 'app.exit' }); }
};
for (const id in actions) $(id).addEventListener('click', actions[id]);
text.addEventListener('input', save);
$('camera').hidden = $('album').hidden = !ZenrevoVision.enabled();

AndroidNativeHost.storage('load', JSON.stringify({ action: 'storage.get', key }));
call({ action: 'page.ready' });
