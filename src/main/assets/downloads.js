// Hands a page's export (an <a download> with a blob: or data: link) to the K1Downloads listener.
(() => {
  if (window.top !== window || !window.K1Downloads || window.__k1Downloads) return;
  window.__k1Downloads = true;
  const blobs = new Map(), create = URL.createObjectURL, revoke = URL.revokeObjectURL;
  URL.createObjectURL = object => { const url = create.call(URL, object); if (object instanceof Blob) blobs.set(url, object); return url; };
  URL.revokeObjectURL = url => { blobs.delete(url); revoke.call(URL, url); };
  const take = link => {
    const href = link.href || '';
    if (!link.hasAttribute('download') || !/^(blob|data):/.test(href)) return false;
    const name = link.getAttribute('download') || 'K1-export', blob = blobs.get(href);
    (blob ? Promise.resolve(blob) : fetch(href).then(r => r.blob())).then(file => {
      const reader = new FileReader();
      reader.onload = () => window.K1Downloads.postMessage(JSON.stringify({data: reader.result, filename: name}));
      reader.readAsDataURL(file);
    });
    return true;
  };
  document.addEventListener('click', event => {
    const link = event.target.closest && event.target.closest('a');
    if (link && take(link)) event.preventDefault();
  }, true);
  const click = HTMLAnchorElement.prototype.click;
  // A link clicked without being in the document never reaches the listener above.
  HTMLAnchorElement.prototype.click = function () { if (this.isConnected || !take(this)) click.call(this); };
})();
