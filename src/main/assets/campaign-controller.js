/* AiDeal campaign controller: injected by Modal when the creative page has finished loading.
   Wraps the native "AiDeal" bridge (close, copyCode, onPageLoaded, sendCampaignEvent), adds
   injectCouponCode(code) and getOffsetWidth(), and wires the creative's elements:
   [data-aideal-action="close"] closes, [data-aideal-action="copy"] copies the coupon code,
   [data-aideal-event="name"] reports a campaign event, [data-aideal-coupon] shows the code. */
(function () {
  var bridge = window.AiDeal;
  if (!bridge || bridge.isController) return;

  function each(selector, fn) {
    var nodes = document.querySelectorAll(selector);
    for (var i = 0; i < nodes.length; i++) fn(nodes[i]);
  }

  window.AiDeal = {
    isController: true,
    close: function () { bridge.close(); },
    copyCode: function () { bridge.copyCode(); },
    onPageLoaded: function () { bridge.onPageLoaded(); },
    sendCampaignEvent: function (name) { bridge.sendCampaignEvent(String(name)); },
    injectCouponCode: function (code) {
      each('[data-aideal-coupon]', function (el) {
        if ('value' in el) el.value = code; else el.textContent = code;
      });
    },
    // Integer CSS width of the creative, or null when it has none.
    getOffsetWidth: function () {
      var container = document.getElementById('zc-plugincontainer');
      var el = container && (container.firstElementChild || container);
      var width = el ? Math.round(el.offsetWidth) : 0;
      return width > 0 ? width : null;
    }
  };

  each('[data-aideal-action="close"]', function (el) {
    el.addEventListener('click', function (e) { e.preventDefault(); window.AiDeal.close(); });
  });
  each('[data-aideal-action="copy"]', function (el) {
    el.addEventListener('click', function (e) { e.preventDefault(); window.AiDeal.copyCode(); });
  });
  each('[data-aideal-event]', function (el) {
    el.addEventListener('click', function () {
      window.AiDeal.sendCampaignEvent(el.getAttribute('data-aideal-event'));
    });
  });
})();
