/* AiDeal onload listener: injected by Modal when the creative page starts loading; tells the
   native "AiDeal" bridge once the whole page has loaded, which shows the modal. */
(function () {
  function loaded() { window.AiDeal.onPageLoaded(); }
  if (document.readyState === 'complete') loaded();
  else window.addEventListener('load', loaded);
})();
