/*
 * Maps a Parse "Cupom" record: each getter and setter reads or writes one named field, and valid
 * builds a server query for the coupons a given user can still redeem. Objects are filled in
 * memory through the setters or the full constructor, and they reach the server only when saved.
 */
package com.zenrozo.ntaxi.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@ParseClassName("Cupom")
public class Cupom extends ParseObject{
	
	/**
	 * Parse needs a public no-argument constructor to create instances of a subclass when it loads
	 * records.
	 */
	public Cupom(){
		
	}

	/**
	 * The user's coupons that can still be used: not used, and ending today or later (from the
	 * start of today, so coupons ending today are still listed).
	 */
	public static ParseQuery<Cupom> valid(ParseUser usuario){
		// Midnight of today in the device time zone: at 15:30 the bound becomes 00:00:00.000 of
		// the same day, so a coupon whose periodoFinal is 09:00 today still matches.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The class name here must match the @ParseClassName value, or the query would target
		// other records.
		ParseQuery<Cupom> query = ParseQuery.getQuery("Cupom");
		query.whereEqualTo("usuario", usuario);
		query.whereEqualTo("utilizado", false);
		query.whereGreaterThanOrEqualTo("periodoFinal", c.getTime());
		return query;
	}
	
	/**
	 * Values are written to the Parse fields through the setters, ilimitado (which has none)
	 * directly. Nothing reaches the server until the object is saved.
	 */
	public Cupom(String codigo, ParseUser usuario, boolean utilizado,
			Date periodoFinal, List<ParseObject> pagamentosAceitos,
			double valorAbsoluto, double valorPorcentagem, boolean ilimitado, Pagamento pagamento){
		setCodigo(codigo);
		setUsuario(usuario);
		setPeriodoFinal(periodoFinal);
		setUtilizado(utilizado);
		setPagamentosAceitos(pagamentosAceitos);
		setValorAbsoluto(valorAbsoluto);
		setValorPorcentagem(valorPorcentagem);
		setPagamento(pagamento);
		put("ilimitado", ilimitado);
	}

	public String getCodigo() {
		return getString("codigo");
	}

	public void setCodigo(String codigo) {
		this.put("codigo", codigo);
	}

	public ParseUser getUsuario() {
		return getParseUser("usuario");
	}

	public void setUsuario(ParseUser usuario) {
		this.put("usuario", usuario);
	}

	public Date getPeriodoFinal() {
		return getDate("periodoFinal");
	}

	public void setPeriodoFinal(Date periodoFinal) {
		this.put("periodoFinal", periodoFinal);
	}

	/**
	 * Parse's getBoolean gives false when the field is absent, so a coupon saved without utilizado
	 * reads as unused.
	 */
	public boolean isUtilizado() {
		return getBoolean("utilizado");
	}

	public void setUtilizado(boolean utilizado) {
		this.put("utilizado", utilizado);
	}

	public List<ParseObject> getPagamentosAceitos() {
		return getList("pagamentosAceitos");
	}

	@SuppressWarnings("unchecked")
	public void setPagamentosAceitos(List<ParseObject> pagamentosAceitos) {
		this.put("pagamentosAceitos", pagamentosAceitos);
	}
	
	/**
	 * An absent value reads as 0 through getDouble.
	 */
	public double getValorAbsoluto() {
		return getDouble("valorAbsoluto");
	}

	public void setValorAbsoluto(double valorAbsoluto) {
		this.put("valorAbsoluto", valorAbsoluto);
	}

	public double getValorPorcentagem() {
		return getDouble("valorPorcentagem");
	}

	public void setValorPorcentagem(double valorPorcentagem) {
		this.put("valorPorcentagem", valorPorcentagem);
	}
	
	public Pagamento getPagamento() {
		// The cast holds only if the stored pointer is a Pagamento; an absent field gives null.
		return (Pagamento) getParseObject("pagamento");
	}

	public void setPagamento(Pagamento pagamento) {
		this.put("pagamento", pagamento);
	}

	public String toString(){
		return getCodigo();
	}
	
	/**
	 * The constructor never sets empresa; only setEmpresa writes it.
	 */
	public ParseObject getEmpresa() {
		return getParseObject("empresa");
	}

	public void setEmpresa(ParseObject empresa) {
		this.put("empresa", empresa);
	}
	
	
}
