// Cloud code of the stand-in Parse server, written from its callers in the app.

// Coupon screen (ui/Coupon): redeems the coupon with the code "codigo" for the logged-in user. A coupon
// is free while no user holds it; it must be unused and end today or later, as the screen lists them.
Parse.Cloud.define('adicionarCupom', async (request) => {
  const today = new Date();
  today.setHours(0, 0, 0, 0);
  const cupom = await new Parse.Query('Cupom')
    .equalTo('codigo', request.params.codigo)
    .doesNotExist('usuario')
    .equalTo('utilizado', false)
    .greaterThanOrEqualTo('periodoFinal', today)
    .first({ useMasterKey: true });
  if (!cupom) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Cupom inválido');
  cupom.set('usuario', request.user);
  await cupom.save(null, { useMasterKey: true });
}, { requireUser: true });

// A coupon is used once a ride's payment holds it (ParseUtil.saveRide sets its "pagamento").
Parse.Cloud.beforeSave('Cupom', (request) => {
  if (request.object.get('pagamento')) request.object.set('utilizado', true);
});
