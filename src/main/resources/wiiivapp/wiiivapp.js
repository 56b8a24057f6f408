/* SoltemexApp 템플릿 공용 라이브러리 — 문구는 템플릿의 LANG 으로 고르고 (없으면 ko), 버튼에 동작을 단다. */
const WiiivApp = {
  texts(messages) {
    document.querySelectorAll('[data-text]').forEach((el) => {
      const entry = messages[el.dataset.text];
      if (entry) el.textContent = entry[LANG] || entry.ko;
    });
  },
  on(id, handler) {
    document.getElementById(id).addEventListener('click', handler);
  }
};
